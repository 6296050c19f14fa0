<?xml version="1.0" encoding="UTF-8"?>
<!-- com.obvavik.DeleteMember: the message once the member is deleted -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

<xsl:import href="../MessagePage/MessagePage.xsl"/>

</xsl:stylesheet>
