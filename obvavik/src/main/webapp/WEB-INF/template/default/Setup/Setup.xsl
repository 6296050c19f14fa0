<?xml version="1.0" encoding="UTF-8"?>
<!--
  The setup form of com.obvavik.Setup (GET /ps/api/setup, also in /ps/ui/setup.html).
  It posts to the same servlet, which saves the settings, creates the database, its user and
  tables when asked, and the administrator.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

<xsl:output method="xml" encoding="UTF-8" indent="yes" omit-xml-declaration="yes"/>

<xsl:template match="/root">
  <xsl:variable name="uri" select="request/@uri"/>
  <xsl:variable name="prefix">
    <xsl:choose>
      <xsl:when test="contains($uri, '/ui/')"><xsl:value-of select="substring-before($uri, '/ui/')"/></xsl:when>
      <xsl:otherwise><xsl:value-of select="substring-before($uri, '/api/')"/></xsl:otherwise>
    </xsl:choose>
  </xsl:variable>
  <html>
    <head><title>Setup</title></head>
    <body>
      <h1>Setup</h1>
      <xsl:if test="changesSaved = 'true'"><p class="saved">The changes have been saved.</p></xsl:if>
      <xsl:if test="productKeyInvalid = 'true'"><p class="error">The product key is not valid.</p></xsl:if>
      <form method="post" action="{$prefix}/api/setup">
        <input type="hidden" name="redirect" value="{$prefix}/ui/home.html"/>
        <fieldset>
          <legend>Database</legend>
          <xsl:if test="DBURL">
            <p>Current database: <xsl:value-of select="DBURL"/></p>
            <label>Current login name <input name="dbusername"/></label>
            <label>Current password <input name="dbpassword" type="password"/></label>
          </xsl:if>
          <label><input type="checkbox" name="updateDatabase" value="yes"/> Change the database settings</label>
          <label>Type
            <select name="DatabaseType">
              <option value="MySQL"><xsl:if test="DatabaseType = 'MySQL'"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>MySQL / MariaDB</option>
              <option value="Derby"><xsl:if test="DatabaseType = 'Derby'"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>Derby</option>
            </select>
          </label>
          <label>Host <input name="HostName" value="{HostName}"/></label>
          <label>Database name <input name="DatabaseName" value="{DatabaseName}"/></label>
          <label>Login name <input name="LoginName" value="{LoginName}"/></label>
          <label>Login password <input name="LoginPassword" type="password"/></label>
          <label><input type="checkbox" name="createDatabase" value="yes"/> Create the database and its user</label>
          <label>Administrator login of the database server <input name="DBALoginName"/></label>
          <label>Its password <input name="DBALoginPassword" type="password"/></label>
          <label><input type="checkbox" name="createTables" value="yes"/> Create the tables</label>
        </fieldset>
        <fieldset>
          <legend>Site</legend>
          <label>Web site address <input name="webSiteAddress" value="{webSiteAddress}"/></label>
          <label>Email domain <input name="emailDomain" value="{emailDomain}"/></label>
          <label>SMTP server <input name="smtpServerAddress" value="{smtpServerAddress}"/></label>
        </fieldset>
        <fieldset>
          <legend>Licence</legend>
          <label>Product key <input name="productKey" value="{productKey}"/></label>
          <label>Projects <input name="projects" value="{projects}"/></label>
          <label>Groups <input name="topics" value="{topics}"/></label>
          <label>Members <input name="members" value="{members}"/></label>
          <label>Expires <input name="licenseExpires" value="{licenseExpires}"/></label>
          <xsl:if test="organizationDisabled = 'true'"><p>The organization settings are disabled by this product key.</p></xsl:if>
        </fieldset>
        <fieldset>
          <legend>Administrator</legend>
          <label>First name <input name="AdminFirstName"/></label>
          <label>Surname <input name="AdminSurname"/></label>
          <label>Username <input name="AdminUsername"/></label>
          <label>Email <input name="AdminEmail"/></label>
          <label>Password <input name="AdminPassword" type="password"/></label>
        </fieldset>
        <button type="submit">Save</button>
      </form>
    </body>
  </html>
</xsl:template>

</xsl:stylesheet>
