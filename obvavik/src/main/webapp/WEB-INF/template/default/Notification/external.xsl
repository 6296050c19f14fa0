<?xml version="1.0" encoding="UTF-8"?>
<!-- Email of the sender's own content (mail.SendEmail, mail.PreviewEmail): the content as the HTML
     body, its text as the text part; a <subject> in the content is the subject -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:template match="/notification">
<email>
<xsl:if test="subject"><subject><xsl:value-of select="subject"/></subject></xsl:if>
<html><body><xsl:copy-of select="node()[not(self::subject)]"/></body></html>
<text><xsl:for-each select="node()[not(self::subject)]"><xsl:value-of select="."/></xsl:for-each></text>
</email>
</xsl:template>
</xsl:stylesheet>
