<?xml version="1.0" encoding="UTF-8"?>
<!-- com.obvavik.EditAdmin: the members of the admin group, those ticked are removed (a message when none would be left) -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

<xsl:import href="../MessagePage/MessagePage.xsl"/>

<xsl:output method="xml" encoding="UTF-8" indent="yes" omit-xml-declaration="yes"/>

<xsl:template match="/root[not(title)]">
  <html>
    <head><title>Administrators</title></head>
    <body>
      <h1>Administrators</h1>
      <form method="post" action="{request/@uri}">
        <table>
          <xsl:for-each select="groupMembers/*">
            <tr>
              <td><input type="checkbox" name="delete{@id}" value="yes"/></td>
              <td class="username"><xsl:value-of select="Member/@username"/></td>
              <td><xsl:value-of select="concat(Member/@firstname, ' ', Member/@surname)"/></td>
              <td><xsl:value-of select="email"/></td>
            </tr>
          </xsl:for-each>
        </table>
        <button type="submit">Remove selected</button>
      </form>
    </body>
  </html>
</xsl:template>

</xsl:stylesheet>
