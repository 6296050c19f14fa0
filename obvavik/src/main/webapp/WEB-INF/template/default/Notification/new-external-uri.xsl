<?xml version="1.0" encoding="UTF-8"?>
<!-- A link (external URI) created or modified in a group (Emails.sendNewExternalURI), sent to its members -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:template match="/notification">
<email>
<text>Group: <xsl:value-of select="group/@name"/>
Link <xsl:value-of select="@action"/> by <xsl:value-of select="member/@fullname"/>: <xsl:value-of select="uri/@title"/>
Title: <xsl:value-of select="title"/>
<xsl:text>&#10;&#10;</xsl:text><xsl:value-of select="description"/>
</text>
</email>
</xsl:template>
</xsl:stylesheet>
