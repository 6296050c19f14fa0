<?xml version="1.0" encoding="UTF-8"?>
<!-- Sent to the new address of a member: the token confirming it -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:template match="/notification">
<email>
<text>Dear <xsl:value-of select="member/@fullname"/>,

To confirm <xsl:value-of select="email"/> as your email address on <xsl:value-of select="@website"/>, use this token: <xsl:value-of select="token"/>
</text>
</email>
</xsl:template>
</xsl:stylesheet>
