<?xml version="1.0" encoding="UTF-8"?>
<!-- A message page: title, status, message and an optional link -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

<xsl:output method="xml" encoding="UTF-8" indent="yes" omit-xml-declaration="yes"/>

<xsl:template match="/root">
  <html>
    <head><title><xsl:value-of select="title"/></title></head>
    <body>
      <h1><xsl:value-of select="title"/></h1>
      <p class="{status}"><xsl:value-of select="message"/></p>
      <xsl:if test="link"><p><a href="{link}"><xsl:value-of select="linkLabel"/></a></p></xsl:if>
    </body>
  </html>
</xsl:template>

</xsl:stylesheet>
