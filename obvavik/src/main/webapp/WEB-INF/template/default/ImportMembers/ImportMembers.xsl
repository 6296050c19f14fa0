<?xml version="1.0" encoding="UTF-8"?>
<!-- com.obvavik.ImportMembers: the form (one member a line: first name, surname, email[, username[, password]]) and the result -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

<xsl:import href="../MessagePage/MessagePage.xsl"/>

<xsl:output method="xml" encoding="UTF-8" indent="yes" omit-xml-declaration="yes"/>

<xsl:template match="/root[not(title)]">
  <html>
    <head><title>Import members</title></head>
    <body>
      <h1>Import members<xsl:if test="group"> into <xsl:value-of select="group/@name"/></xsl:if></h1>
      <xsl:choose>
        <xsl:when test="totalread">
          <p class="totalread"><xsl:value-of select="totalread"/> line(s) read</p>
          <h2>Created</h2>
          <ul><xsl:for-each select="created/*"><li class="created"><xsl:value-of select="@username"/></li></xsl:for-each></ul>
          <h2>Already members</h2>
          <ul><xsl:for-each select="existing/memberdetails"><li class="existing"><xsl:value-of select="email"/></li></xsl:for-each></ul>
          <h2>Failed</h2>
          <ul><xsl:for-each select="failed/memberdetails"><li class="failed"><xsl:value-of select="concat(email, ': ', errormessage)"/></li></xsl:for-each></ul>
        </xsl:when>
        <xsl:otherwise>
          <form method="post" action="{request/@uri}">
            <label>Group <input name="group" value="{group/@name}"/></label>
            <label>Role <input name="role" value="Reviewer"/></label>
            <label>Notification <input name="notification" value="Immediate"/></label>
            <textarea name="data" rows="10" cols="60"/>
            <button type="submit">Import</button>
          </form>
        </xsl:otherwise>
      </xsl:choose>
    </body>
  </html>
</xsl:template>

</xsl:stylesheet>
