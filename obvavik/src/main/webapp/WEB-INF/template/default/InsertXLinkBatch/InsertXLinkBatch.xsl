<?xml version="1.0" encoding="UTF-8"?>
<!-- com.obvavik.InsertXLinkBatch: the message and the XLinks inserted -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

<xsl:import href="../MessagePage/MessagePage.xsl"/>

<xsl:output method="xml" encoding="UTF-8" indent="yes" omit-xml-declaration="yes"/>

<xsl:template match="/root[xlinks]">
  <html>
    <head><title><xsl:value-of select="title"/></title></head>
    <body>
      <h1><xsl:value-of select="title"/></h1>
      <p class="{status}"><xsl:value-of select="message"/></p>
      <ul>
        <xsl:for-each select="xlinks/*">
          <li id="xlink-{@id}"><xsl:value-of select="@contenttitle"/></li>
        </xsl:for-each>
      </ul>
    </body>
  </html>
</xsl:template>

</xsl:stylesheet>
