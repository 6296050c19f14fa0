<?xml version="1.0" encoding="UTF-8"?>
<!-- To the author of an out-of-office reply received by email -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:template match="/notification">
<email>
<text>Your out-of-office reply to the group <xsl:value-of select="group/@name"/> was not posted.<xsl:if test="@warning = 'false'"> Your email notifications are paused.</xsl:if>
</text>
</email>
</xsl:template>
</xsl:stylesheet>
