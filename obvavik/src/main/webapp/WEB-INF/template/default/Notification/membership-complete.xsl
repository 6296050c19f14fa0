<?xml version="1.0" encoding="UTF-8"?>
<!-- Welcomes a member to a group -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:template match="/notification">
<email>
<text>Dear <xsl:value-of select="membership/member/@fullname"/>,

You are now a member of the group <xsl:value-of select="membership/group/@name"/> on <xsl:value-of select="@website"/>.
</text>
</email>
</xsl:template>
</xsl:stylesheet>
