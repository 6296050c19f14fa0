<?xml version="1.0" encoding="UTF-8"?>
<!--
  The folders and documents of a group of com.obvavik.review.DocumentBrowser
  (/ps/servlet/com.obvavik.review.DocumentBrowser): the group, its group URIs, and the URIs of each
  folder browsed (uris), with the current URI.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

<xsl:output method="xml" encoding="UTF-8" indent="yes" omit-xml-declaration="yes"/>

<xsl:template match="/root">
  <html>
    <head><title>Documents</title></head>
    <body>
      <h1>Documents<xsl:if test="group"> of <xsl:value-of select="group/@name"/></xsl:if></h1>
      <xsl:if test="status != 'success'"><p class="status"><xsl:value-of select="status"/></p></xsl:if>
      <xsl:if test="currenturi/@path"><p class="current">Current: <xsl:value-of select="currenturi/@decodedpath"/></p></xsl:if>
      <xsl:for-each select="uris">
        <ul class="uris">
          <xsl:for-each select="*">
            <li data-id="{@id}" data-type="{@type}"><a href="{@path}"><xsl:value-of select="@decodedpath"/></a></li>
          </xsl:for-each>
          <xsl:if test="@more = 'true'"><li class="more">…</li></xsl:if>
        </ul>
      </xsl:for-each>
    </body>
  </html>
</xsl:template>

</xsl:stylesheet>
