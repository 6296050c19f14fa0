<?xml version="1.0" encoding="UTF-8"?>
<!--
  Filters the manifest of the URIs created by a loading thread (uploaded-uris.xml, written by
  com.obvavik.load.Register) for GetCreatedURIs: the first $max URIs.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

<xsl:output method="xml" encoding="UTF-8" omit-xml-declaration="yes"/>

<xsl:param name="max" select="10"/>

<xsl:template match="/uris">
  <uris>
    <xsl:copy-of select="*[position() &lt;= number($max)]"/>
  </uris>
</xsl:template>

</xsl:stylesheet>
