<?xml version="1.0" encoding="UTF-8"?>
<!--
  Default iXML indexing template: turns the index data of a document, folder, comment, task, URL or
  help page (<index-data mediatype="...">) into one document with the fields the search reads.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

<xsl:param name="psid-field-value" select="''"/>

<xsl:template match="/">
  <documents version="5.0">
    <xsl:apply-templates select="index-data[not(deleted)]"/>
  </documents>
</xsl:template>

<xsl:template match="index-data">
  <xsl:variable name="media" select="string(@mediatype)"/>
  <xsl:variable name="id" select="if ($psid-field-value != '') then $psid-field-value else string((*/@id)[1])"/>
  <xsl:variable name="uri" select="(.//documentinfo/uri)[1]"/>
  <xsl:variable name="title" select="($uri/displaytitle, $uri/@title, */title, */@title, .//heading)[normalize-space(.) != ''][1]"/>
  <document>
    <field name="psid" tokenize="false"><xsl:value-of select="$id"/></field>
    <field name="pstype" tokenize="false">
      <xsl:choose>
        <xsl:when test="contains($media, 'comment')">comment</xsl:when>
        <xsl:when test="contains($media, 'task')">task</xsl:when>
        <xsl:when test="contains($media, 'url')">url</xsl:when>
        <xsl:when test="contains($media, 'folder')">folder</xsl:when>
        <xsl:when test="ends-with($id, '#version')">documentversion</xsl:when>
        <xsl:otherwise>document</xsl:otherwise>
      </xsl:choose>
    </field>
    <xsl:if test="$uri/@docid != ''"><field name="psdocid" tokenize="false"><xsl:value-of select="$uri/@docid"/></field></xsl:if>
    <xsl:if test="$uri/@path"><field name="psfilename" tokenize="false"><xsl:value-of select="tokenize($uri/@path, '/')[last()]"/></field></xsl:if>
    <xsl:for-each select="$uri/labels/tokenize(., ',')[normalize-space(.) != '']">
      <field name="pslabel" tokenize="false"><xsl:value-of select="replace(normalize-space(.), ' ', '_')"/></field>
    </xsl:for-each>
    <xsl:if test="$title"><field name="pstitle"><xsl:value-of select="normalize-space($title)"/></field></xsl:if>
    <xsl:for-each select="extra/group">
      <field name="psgroupname" tokenize="false"><xsl:value-of select="@name"/></field>
    </xsl:for-each>
    <field name="pscontent"><xsl:value-of select="normalize-space(string-join(.//text(), ' '))"/></field>
  </document>
</xsl:template>

</xsl:stylesheet>
