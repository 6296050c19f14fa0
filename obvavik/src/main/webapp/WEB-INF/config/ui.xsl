<?xml version="1.0" encoding="UTF-8"?>
<!--
  The pages of the user interface (services.xml): the content of each generator in turn, the HTML
  of the servlets as it is (with the session's csrf-token in each form, which UIBerliozServlet
  checks on POST), the data of the other generators as nested lists.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

<xsl:output method="html" version="5.0" encoding="UTF-8" indent="no"/>

<xsl:variable name="token" select="//content/session/@csrf-token"/>

<xsl:template match="/root">
  <html>
    <head><title><xsl:value-of select="@service"/></title></head>
    <body>
      <xsl:for-each select="content">
        <div class="{@name}">
          <xsl:choose>
            <xsl:when test="@generator = 'com.obvavik.layout.ui.ServletAdaptor'">
              <xsl:apply-templates select="node()" mode="html"/>
            </xsl:when>
            <xsl:otherwise>
              <ul><xsl:apply-templates select="*" mode="data"/></ul>
            </xsl:otherwise>
          </xsl:choose>
        </div>
      </xsl:for-each>
    </body>
  </html>
</xsl:template>

<!-- The HTML of a servlet: the content of its body -->
<xsl:template match="html" mode="html">
  <xsl:apply-templates select="body/node()" mode="html"/>
</xsl:template>

<xsl:template match="*" mode="html">
  <xsl:copy>
    <xsl:copy-of select="@*"/>
    <xsl:if test="self::form"><input type="hidden" name="csrf-token" value="{$token}"/></xsl:if>
    <xsl:apply-templates mode="html"/>
  </xsl:copy>
</xsl:template>

<!-- Data: an element, its attributes and text, then its elements -->
<xsl:template match="*" mode="data">
  <li>
    <xsl:value-of select="name()"/>
    <xsl:for-each select="@*"><xsl:value-of select="concat(' ', name(), '=&quot;', ., '&quot;')"/></xsl:for-each>
    <xsl:for-each select="text()[normalize-space()]"><xsl:value-of select="concat(' ', normalize-space())"/></xsl:for-each>
    <xsl:if test="*"><ul><xsl:apply-templates select="*" mode="data"/></ul></xsl:if>
  </li>
</xsl:template>

</xsl:stylesheet>
