<?xml version="1.0" encoding="UTF-8"?>
<!--
  HTML (or the XHTML made of it) to the PSML fragment being edited.

  Parameters: fragment (the id of the fragment), urifolder (the URL of the folder of the
  document, for relative links) and siteprefix.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:output method="xml" omit-xml-declaration="yes" encoding="UTF-8"/>

  <xsl:param name="fragment"/>
  <xsl:param name="urifolder"/>
  <xsl:param name="siteprefix"/>

  <xsl:template match="/">
    <fragment id="{$fragment}">
      <xsl:choose>
        <xsl:when test="//*[local-name()='body']"><xsl:apply-templates select="//*[local-name()='body']/node()"/></xsl:when>
        <xsl:otherwise><xsl:apply-templates select="*"/></xsl:otherwise>
      </xsl:choose>
    </fragment>
  </xsl:template>

  <xsl:template match="*[local-name()='p']"><para><xsl:apply-templates/></para></xsl:template>

  <xsl:template match="*[local-name()='h1' or local-name()='h2' or local-name()='h3' or local-name()='h4' or local-name()='h5' or local-name()='h6']">
    <heading level="{substring(local-name(), 2)}"><xsl:apply-templates/></heading>
  </xsl:template>

  <xsl:template match="*[local-name()='strong' or local-name()='b']"><bold><xsl:apply-templates/></bold></xsl:template>
  <xsl:template match="*[local-name()='em' or local-name()='i']"><italic><xsl:apply-templates/></italic></xsl:template>
  <xsl:template match="*[local-name()='u']"><underline><xsl:apply-templates/></underline></xsl:template>
  <xsl:template match="*[local-name()='sup' or local-name()='sub']"><xsl:element name="{local-name()}"><xsl:apply-templates/></xsl:element></xsl:template>
  <xsl:template match="*[local-name()='code']"><monospace><xsl:apply-templates/></monospace></xsl:template>
  <xsl:template match="*[local-name()='pre']"><preformat><xsl:apply-templates/></preformat></xsl:template>
  <xsl:template match="*[local-name()='br']"><br/></xsl:template>

  <xsl:template match="*[local-name()='ul']"><list><xsl:apply-templates select="*[local-name()='li']"/></list></xsl:template>
  <xsl:template match="*[local-name()='ol']"><nlist><xsl:apply-templates select="*[local-name()='li']"/></nlist></xsl:template>
  <xsl:template match="*[local-name()='li']"><item><xsl:apply-templates/></item></xsl:template>

  <xsl:template match="*[local-name()='a'][@href]">
    <link>
      <xsl:attribute name="href">
        <xsl:choose>
          <xsl:when test="contains(@href, ':') or starts-with(@href, '/') or starts-with(@href, '#')"><xsl:value-of select="@href"/></xsl:when>
          <xsl:otherwise><xsl:value-of select="concat($urifolder, @href)"/></xsl:otherwise>
        </xsl:choose>
      </xsl:attribute>
      <xsl:apply-templates/>
    </link>
  </xsl:template>

  <xsl:template match="*[local-name()='img'][@src]"><image src="{@src}"><xsl:if test="@alt"><xsl:attribute name="alt"><xsl:value-of select="@alt"/></xsl:attribute></xsl:if></image></xsl:template>

  <xsl:template match="*[local-name()='table']"><table><xsl:apply-templates select=".//*[local-name()='tr']"/></table></xsl:template>
  <xsl:template match="*[local-name()='tr']"><row><xsl:apply-templates select="*"/></row></xsl:template>
  <xsl:template match="*[local-name()='td']"><cell><xsl:apply-templates/></cell></xsl:template>
  <xsl:template match="*[local-name()='th']"><hcell><xsl:apply-templates/></hcell></xsl:template>

  <!-- Other elements (div, span...) give their content -->
  <xsl:template match="*"><xsl:apply-templates/></xsl:template>

  <xsl:template match="comment()|processing-instruction()"/>

</xsl:stylesheet>
