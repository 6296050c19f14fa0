<?xml version="1.0" encoding="UTF-8"?>
<!-- com.obvavik.SubscriptionForm: the groups of the member signed in, their notification and listing; leave a group -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

<xsl:import href="../MessagePage/MessagePage.xsl"/>

<xsl:output method="xml" encoding="UTF-8" indent="yes" omit-xml-declaration="yes"/>

<xsl:template match="/root[not(title)]">
  <html>
    <head><title>Subscriptions</title></head>
    <body>
      <h1>Subscriptions of <xsl:value-of select="memberemail"/></h1>
      <xsl:if test="changessaved = 'true'"><p class="saved">Changes saved</p></xsl:if>
      <form method="post" action="{request/@uri}">
        <input type="hidden" name="action" value="notifyList"/>
        <table>
          <xsl:for-each select="currentGroups/*">
            <xsl:variable name="id" select="@id"/>
            <tr class="group" data-group="{@name}">
              <td><input type="hidden" name="grp{@id}" value="yes"/><xsl:value-of select="@name"/></td>
              <td>
                <select name="notify{@id}">
                  <option>None</option>
                  <option><xsl:if test="/root/notifyGroups/*[@id = $id]"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>Immediate</option>
                  <option><xsl:if test="/root/dailyGroups/*[@id = $id]"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>Daily</option>
                </select>
              </td>
              <td><label><input type="checkbox" name="list{@id}" value="yes"><xsl:if test="/root/listGroups/*[@id = $id]"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if></input> Listed</label></td>
              <td><a href="{/root/request/@uri}?action=unsub&amp;grp={@id}">Leave</a></td>
            </tr>
          </xsl:for-each>
        </table>
        <button type="submit">Save</button>
      </form>
    </body>
  </html>
</xsl:template>

</xsl:stylesheet>
