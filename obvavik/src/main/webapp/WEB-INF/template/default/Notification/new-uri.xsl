<?xml version="1.0" encoding="UTF-8"?>
<!-- New documents in a group (Emails.sendNewURI), sent to its members: the message, labels and documents -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:template match="/notification">
<email>
<text>Group: <xsl:value-of select="group/@name"/>
From: <xsl:value-of select="member/@fullname"/>
<xsl:if test="label">
Labels: <xsl:for-each select="label"><xsl:if test="position() != 1">, </xsl:if><xsl:value-of select="."/></xsl:for-each></xsl:if>
<xsl:text>&#10;&#10;</xsl:text><xsl:value-of select="message"/>
<xsl:text>&#10;</xsl:text><xsl:for-each select="uri">
<xsl:text>&#10;</xsl:text><xsl:value-of select="@title"/> (<xsl:value-of select="@decodedpath"/>)</xsl:for-each>
</text>
</email>
</xsl:template>
</xsl:stylesheet>
