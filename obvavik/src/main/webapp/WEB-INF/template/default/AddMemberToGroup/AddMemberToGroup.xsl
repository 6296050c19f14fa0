<?xml version="1.0" encoding="UTF-8"?>
<!-- com.obvavik.AddMemberToGroup: role, notification and listing of the new membership, find a member and add him -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

<xsl:import href="../MessagePage/MessagePage.xsl"/>

<xsl:output method="xml" encoding="UTF-8" indent="yes" omit-xml-declaration="yes"/>

<xsl:template match="/root[not(title)]">
  <html>
    <head><title>Add a member to <xsl:value-of select="group/@name"/></title></head>
    <body>
      <h1>Add a member to <xsl:value-of select="group/@name"/></h1>
      <form method="post" action="{request/@uri}">
        <input type="hidden" name="grp" value="{group/@id}"/>
        <input type="hidden" name="redirect" value="{redirect}"/>
        <input type="hidden" name="confirm" value="{confirm}"/>
        <label>Role <input name="role" value="{role}"/></label>
        <label>Notification <input name="notification" value="{notification}"/></label>
        <label>Listed <input name="listed" value="Yes"/></label>
        <label>Find by
          <select name="findType">
            <option>username</option><option>email</option><option>firstName</option><option>surname</option>
          </select>
        </label>
        <input name="findValue" value="{findValue}"/>
        <button type="submit" name="action" value="Find">Find</button>
        <xsl:if test="members">
          <select name="mem_username">
            <xsl:for-each select="members/*"><option value="{@username}"><xsl:value-of select="@username"/></option></xsl:for-each>
          </select>
          <button type="submit" name="action" value="Add">Add</button>
        </xsl:if>
      </form>
    </body>
  </html>
</xsl:template>

</xsl:stylesheet>
