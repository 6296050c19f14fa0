<?xml version="1.0" encoding="UTF-8"?>
<!-- Tells a new member that he was added to a group, with his password -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:template match="/notification">
<email>
<text>Dear <xsl:value-of select="membership/member/@fullname"/>,

You have been added to the group <xsl:value-of select="membership/group/@name"/> on <xsl:value-of select="@website"/>.
Username: <xsl:value-of select="membership/member/@username"/>
<xsl:if test="password">
Password: <xsl:value-of select="password"/></xsl:if>
</text>
</email>
</xsl:template>
</xsl:stylesheet>
