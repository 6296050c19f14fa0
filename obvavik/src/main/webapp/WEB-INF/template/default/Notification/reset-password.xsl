<?xml version="1.0" encoding="UTF-8"?>
<!-- Asks the member to set a new password with the token -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:template match="/notification">
<email>
<text>Dear <xsl:value-of select="member/@fullname"/>,

To set a new password for <xsl:value-of select="member/@username"/> on <xsl:value-of select="@website"/>, use this token: <xsl:value-of select="token"/>
</text>
</email>
</xsl:template>
</xsl:stylesheet>
