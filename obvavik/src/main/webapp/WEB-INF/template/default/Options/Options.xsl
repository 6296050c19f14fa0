<?xml version="1.0" encoding="UTF-8"?>
<!-- com.obvavik.Options: the options of the member signed in (on vacation, attachments, comment form and display, archive) -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

<xsl:import href="../MessagePage/MessagePage.xsl"/>

<xsl:output method="xml" encoding="UTF-8" indent="yes" omit-xml-declaration="yes"/>

<xsl:template match="/root[not(title)]">
  <html>
    <head><title>Options</title></head>
    <body>
      <h1>Options</h1>
      <xsl:if test="changessaved"><p class="saved">Changes saved</p></xsl:if>
      <xsl:if test="mem">
        <form method="post" action="{request/@uri}">
          <input type="hidden" name="action" value="save"/>
          <label><input type="checkbox" name="onVacation" value="true"><xsl:if test="contains(mem/@submitpref, 'v')"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if></input> On vacation</label>
          <label><input type="checkbox" name="emailInclude" value="true"><xsl:if test="contains(mem/@submitpref, 't')"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if></input> Include attachments in emails (up to <xsl:value-of select="maxAttachmentSize"/> bytes)</label>
          <label><input type="checkbox" name="seedEmail" value="yes"/> Comment by email</label>
          <label><input type="checkbox" name="seedForm" value="yes"/> Comment with the form</label>
          <label>Comment display <input name="xlinkDisplay" value="{xlinkDisplay}"/></label>
          <label><input type="checkbox" name="archive" value="yes"/> Show archived</label>
          <button type="submit">Save</button>
        </form>
      </xsl:if>
    </body>
  </html>
</xsl:template>

</xsl:stylesheet>
