<?xml version="1.0" encoding="UTF-8"?>
<!-- To the author of a comment received by email that was rejected -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:template match="/notification">
<email>
<text>Your email to the group <xsl:value-of select="group/@name"/> was rejected: <xsl:value-of select="comment/@title"/>
</text>
</email>
</xsl:template>
</xsl:stylesheet>
