<?xml version="1.0" encoding="UTF-8"?>
<!-- A comment received by email to be accepted by the managers of its group -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:template match="/notification">
<email>
<text>This comment waits for a manager to accept it.
Group: <xsl:value-of select="group/@name"/>
Title: <xsl:value-of select="comment/@title"/>
From: <xsl:value-of select="comment/author/@fullname"/><xsl:value-of select="comment/@author"/>

<xsl:value-of select="comment/content"/>
</text>
</email>
</xsl:template>
</xsl:stylesheet>
