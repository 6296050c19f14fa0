<?xml version="1.0" encoding="UTF-8"?>
<!-- Welcome email of a new member: his username, his password and the token activating his account -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:template match="/notification">
<email>
<text>Dear <xsl:value-of select="member/@fullname"/>,

An account was created for you on <xsl:value-of select="@website"/>.
Username: <xsl:value-of select="member/@username"/>
Password: <xsl:value-of select="password"/>
Activation token: <xsl:value-of select="token"/>
</text>
</email>
</xsl:template>
</xsl:stylesheet>
