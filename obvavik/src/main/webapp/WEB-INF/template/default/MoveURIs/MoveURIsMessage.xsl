<?xml version="1.0" encoding="UTF-8"?>
<!-- The result of com.obvavik.MoveURIs: the URIs and group URIs moved, and the group URIs updated -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

<xsl:output method="xml" encoding="UTF-8" indent="yes" omit-xml-declaration="yes"/>

<xsl:template match="/root">
  <html>
    <head><title>URIs moved</title></head>
    <body>
      <h1>URIs moved</h1>
      <h2>URIs</h2>
      <ul class="uris"><xsl:for-each select="urisMod/*"><li><xsl:value-of select="."/></li></xsl:for-each></ul>
      <h2>Group URIs</h2>
      <ul class="group-uris"><xsl:for-each select="gurisMod/*"><li><xsl:value-of select="."/></li></xsl:for-each></ul>
      <h2>Group URIs updated</h2>
      <ul class="group-uris-updated"><xsl:for-each select="gurisUp/*"><li><xsl:value-of select="."/></li></xsl:for-each></ul>
    </body>
  </html>
</xsl:template>

</xsl:stylesheet>
