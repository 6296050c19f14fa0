<?xml version="1.0" encoding="UTF-8"?>
<!-- The comments of the day or the week in a group (Emails.sendCommentDigest), sent to the members who asked for it -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:template match="/notification">
<email>
<text>Group: <xsl:value-of select="group/@name"/> (<xsl:value-of select="@period"/> digest)
<xsl:for-each select="comment">
<xsl:text>&#10;</xsl:text>Title: <xsl:value-of select="@title"/>
From: <xsl:value-of select="author/@fullname"/><xsl:value-of select="@author"/>
<xsl:text>&#10;&#10;</xsl:text><xsl:value-of select="content"/>
<xsl:text>&#10;</xsl:text></xsl:for-each>
</text>
</email>
</xsl:template>
</xsl:stylesheet>
