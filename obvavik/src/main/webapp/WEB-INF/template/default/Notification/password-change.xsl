<?xml version="1.0" encoding="UTF-8"?>
<!-- Tells the member that his password was changed -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:template match="/notification">
<email>
<text>Dear <xsl:value-of select="member/@fullname"/>,

The password of <xsl:value-of select="member/@username"/> on <xsl:value-of select="@website"/> was changed.
</text>
</email>
</xsl:template>
</xsl:stylesheet>
