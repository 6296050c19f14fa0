<?xml version="1.0" encoding="UTF-8"?>
<!-- Asks a member to accept his invitation to a group -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:template match="/notification">
<email>
<text>Dear <xsl:value-of select="membership/member/@fullname"/>,

You are invited to the group <xsl:value-of select="membership/group/@name"/> on <xsl:value-of select="@website"/>. Please accept or decline the invitation (membership <xsl:value-of select="membership/@id"/>).
</text>
</email>
</xsl:template>
</xsl:stylesheet>
