<?xml version="1.0" encoding="UTF-8"?>
<!-- Asks the managers of a group to accept a membership request -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:template match="/notification">
<email>
<text>The member <xsl:value-of select="membership/member/@fullname"/> (<xsl:value-of select="membership/member/@username"/>) asks to join the group <xsl:value-of select="membership/group/@name"/> (membership <xsl:value-of select="membership/@id"/>).
</text>
</email>
</xsl:template>
</xsl:stylesheet>
