<?xml version="1.0" encoding="UTF-8"?>
<!-- The form of com.obvavik.MoveURIs: move the URIs under a scheme, host, port and path to another -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

<xsl:output method="xml" encoding="UTF-8" indent="yes" omit-xml-declaration="yes"/>

<xsl:template match="/root">
  <html>
    <head><title>Move URIs</title></head>
    <body>
      <h1>Move URIs</h1>
      <form method="post" action="{request/@uri}">
        <h2>The current path</h2>
        <label>Scheme <input name="schemeOld" value="http"/></label>
        <label>Host <input name="hostOld" value=""/></label>
        <label>Port <input name="portOld" value="80"/></label>
        <label>Path <input name="pathOld" value=""/></label>
        <h2>The new path</h2>
        <label>Scheme <input name="schemeNew" value=""/></label>
        <label>Host <input name="hostNew" value=""/></label>
        <label>Port <input name="portNew" value=""/></label>
        <label>Path <input name="pathNew" value=""/></label>
        <label><input name="groupURIs" value="yes" type="checkbox" checked="checked"/> Change group URIs</label>
        <label>Add groups
          <select multiple="multiple" name="addGroups">
            <option value="">(Do not add to a group)</option>
            <xsl:for-each select="//group">
              <option value="{@name}"><xsl:value-of select="@title"/></option>
            </xsl:for-each>
          </select>
        </label>
        <button type="submit" name="submit" value="Submit">Submit</button>
      </form>
    </body>
  </html>
</xsl:template>

</xsl:stylesheet>
