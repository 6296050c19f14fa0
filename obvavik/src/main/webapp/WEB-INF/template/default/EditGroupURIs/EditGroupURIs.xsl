<?xml version="1.0" encoding="UTF-8"?>
<!-- The form of com.obvavik.EditGroupURIs: the folders (group URIs) of a group, changed, removed or added -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

<xsl:output method="xml" encoding="UTF-8" indent="yes" omit-xml-declaration="yes"/>

<xsl:template match="/root">
  <html>
    <head><title>Group folders of <xsl:value-of select="group/@name"/></title></head>
    <body>
      <h1>Group folders of <xsl:value-of select="group/@name"/></h1>
      <xsl:if test="changesSaved = 'true'"><p class="saved">Changes saved</p></xsl:if>
      <form method="post" action="{request/@uri}">
        <input type="hidden" name="group" value="{group/@name}"/>
        <table>
          <tr><th>Modify</th><th>Delete</th><th>Scheme</th><th>Host</th><th>Port</th><th>Path</th><th>Public</th><th>Editable</th></tr>
          <xsl:for-each select="group/GroupURIForGroups/GroupURIForGroup">
            <xsl:variable name="id" select="GroupURI/@id"/>
            <tr class="groupfolder">
              <td><input type="checkbox" name="modify{$id}" value="yes"/></td>
              <td><input type="checkbox" name="delete{$id}" value="yes"/></td>
              <td><input name="scheme{$id}" value="{GroupURI/@scheme}"/></td>
              <td><input name="host{$id}" value="{GroupURI/Host/@name}"/></td>
              <td><input name="port{$id}" value="{GroupURI/@port}"/></td>
              <td><input name="path{$id}" value="{GroupURI/@path}"/></td>
              <td><input type="checkbox" name="public{$id}" value="yes">
                <xsl:if test="/root/publicGroupURIs/GroupURI[@id = $id]"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if>
              </input></td>
              <td><input type="checkbox" name="editable{$id}" value="yes">
                <xsl:if test="@editurls = 'true'"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if>
              </input></td>
            </tr>
          </xsl:for-each>
          <tr>
            <td colspan="2">New</td>
            <td><input name="schemeNew" value="http"/></td>
            <td><input name="hostNew" value="" list="hosts"/></td>
            <td><input name="portNew" value="80"/></td>
            <td><input name="pathNew" value=""/></td>
            <td><input type="checkbox" name="publicNew" value="yes"/></td>
            <td><input type="checkbox" name="editableNew" value="yes"/></td>
          </tr>
        </table>
        <datalist id="hosts"><xsl:for-each select="hosts/Host"><option value="{@name}"/></xsl:for-each></datalist>
        <button type="submit">Save</button>
      </form>
    </body>
  </html>
</xsl:template>

</xsl:stylesheet>
