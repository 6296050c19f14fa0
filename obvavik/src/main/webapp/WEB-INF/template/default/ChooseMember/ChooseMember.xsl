<?xml version="1.0" encoding="UTF-8"?>
<!-- com.obvavik.ChooseMember: search the members, then choose one (posted as username) -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

<xsl:import href="../MessagePage/MessagePage.xsl"/>

<xsl:output method="xml" encoding="UTF-8" indent="yes" omit-xml-declaration="yes"/>

<xsl:template match="/root[not(title)]">
  <html>
    <head><title>Choose a member</title></head>
    <body>
      <h1>Choose a member</h1>
      <form method="get" action="{request/@uri}">
        <label>Username <input name="username"/></label>
        <label>Email <input name="email"/></label>
        <label>First name <input name="firstName"/></label>
        <label>Surname <input name="surname"/></label>
        <label><input type="checkbox" name="listAll" value="true"/> All members</label>
        <button type="submit">Search</button>
      </form>
      <xsl:if test="members">
        <p><xsl:value-of select="numberMembers"/> member(s) found</p>
        <form method="post" action="{request/@uri}">
          <select name="username">
            <xsl:for-each select="members/*">
              <option value="{@username}"><xsl:value-of select="concat(@username, ' (', @firstname, ' ', @surname, ')')"/></option>
            </xsl:for-each>
            <option>Create New Member</option>
          </select>
          <button type="submit">Choose</button>
        </form>
      </xsl:if>
    </body>
  </html>
</xsl:template>

</xsl:stylesheet>
