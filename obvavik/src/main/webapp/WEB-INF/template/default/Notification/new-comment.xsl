<?xml version="1.0" encoding="UTF-8"?>
<!-- A new comment, sent to the members of its group (also comments received by email) -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:template match="/notification">
<email>
<text>Group: <xsl:value-of select="group/@name"/>
Title: <xsl:value-of select="comment/@title"/>
From: <xsl:value-of select="comment/author/@fullname"/><xsl:value-of select="comment/@author"/>
<xsl:text>&#10;&#10;</xsl:text><xsl:value-of select="comment/content"/>
</text>
</email>
</xsl:template>
</xsl:stylesheet>
