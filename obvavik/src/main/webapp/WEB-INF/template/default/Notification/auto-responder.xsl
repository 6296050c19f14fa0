<?xml version="1.0" encoding="UTF-8"?>
<!-- To the author of too many emails received in a short time -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:template match="/notification">
<email>
<text>Too many emails were received from you for the group <xsl:value-of select="group/@name"/>; this one was not posted: <xsl:value-of select="comment/@title"/>
</text>
</email>
</xsl:template>
</xsl:stylesheet>
