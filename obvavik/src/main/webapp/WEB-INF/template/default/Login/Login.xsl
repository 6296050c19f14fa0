<?xml version="1.0" encoding="UTF-8"?>
<!--
  The sign-in page of com.obvavik.Login (/ps/servlet/com.obvavik.Login, also in /ps/ui/signin.html):
  the form posts back to the page it is on; the status says how the last attempt went.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

<xsl:output method="xml" encoding="UTF-8" indent="yes" omit-xml-declaration="yes"/>

<xsl:template match="/root">
  <html>
    <head><title>Sign in</title></head>
    <body>
      <h1>Sign in</h1>
      <xsl:if test="title"><h2><xsl:value-of select="title"/></h2></xsl:if>
      <xsl:if test="status"><p class="status" data-status="{status}"><xsl:value-of select="status"/></p></xsl:if>
      <xsl:if test="message"><p class="message"><xsl:value-of select="message"/></p></xsl:if>
      <xsl:choose>
        <xsl:when test="status = 'success' or action = 'refresh'">
          <p>Signed in as <xsl:value-of select="lastUsername | username"/>.</p>
        </xsl:when>
        <xsl:otherwise>
          <form method="post" action="{request/@uri}">
            <xsl:variable name="location" select="string((location[. != ''] | request/parameter[@name = 'location'])[1])"/>
            <xsl:if test="$location != ''"><input type="hidden" name="location" value="{$location}"/></xsl:if>
            <label>Username <input name="login-username" value="{lastUsername}"/></label>
            <label>Password <input name="login-password" type="password"/></label>
            <label><input type="checkbox" name="remember" value="yes"/> Stay signed in</label>
            <button type="submit">Sign in</button>
          </form>
        </xsl:otherwise>
      </xsl:choose>
    </body>
  </html>
</xsl:template>

</xsl:stylesheet>
