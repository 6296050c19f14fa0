<?xml version="1.0" encoding="UTF-8"?>
<!-- An error report (system.ReportError) sent to the errorReportAddress: the content reported -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:template match="/notification">
<email>
<text>An error was reported on <xsl:value-of select="@website"/><xsl:if test="group"> in <xsl:value-of select="group/@name"/></xsl:if>:

<xsl:value-of select="content"/>
</text>
</email>
</xsl:template>
</xsl:stylesheet>
