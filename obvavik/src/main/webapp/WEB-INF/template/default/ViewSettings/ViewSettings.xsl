<?xml version="1.0" encoding="UTF-8"?>
<!-- The settings of the site (com.obvavik.ViewSettings): every setting by file; action=reload re-reads them -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

<xsl:output method="xml" encoding="UTF-8" indent="yes" omit-xml-declaration="yes"/>

<xsl:template match="/root">
  <html>
    <head><title>Settings</title></head>
    <body>
      <h1>Settings</h1>
      <p><a href="{request/@uri}?action=reload">Reload the settings</a></p>
      <table>
        <tr><th>File</th><th>Name</th><th>Value</th></tr>
        <xsl:for-each select="setting">
          <tr class="setting" data-type="{@type}" data-name="{@name}">
            <td><xsl:value-of select="@type"/></td>
            <td><xsl:value-of select="@name"/></td>
            <td><xsl:value-of select="."/></td>
          </tr>
        </xsl:for-each>
      </table>
    </body>
  </html>
</xsl:template>

</xsl:stylesheet>
