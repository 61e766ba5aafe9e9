<?xml version="1.0" encoding="UTF-8"?>
<!-- Documentation of an ETL control file: its processes, groups, models and fields as HTML. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8" indent="yes"/>

  <xsl:template match="/root">
    <html>
      <head><title>ETL Model</title></head>
      <body>
        <h1>ETL Model</h1>
        <xsl:apply-templates select="process"/>
      </body>
    </html>
  </xsl:template>

  <xsl:template match="process">
    <h2>Process <xsl:value-of select="@id"/></h2>
    <xsl:call-template name="options"/>
    <xsl:apply-templates select="group"/>
  </xsl:template>

  <xsl:template match="group">
    <h3>Group <xsl:value-of select="@id"/></h3>
    <xsl:call-template name="options"/>
    <xsl:apply-templates select="model|model2"/>
  </xsl:template>

  <xsl:template match="model">
    <h4>Model <xsl:value-of select="@id"/></h4>
    <xsl:call-template name="options"/>
    <pre><xsl:value-of select="sqlStr"/></pre>
    <table border="1">
      <tr><th>target field</th><th>source column</th><th>alternative column</th><th>position</th><th>end</th><th>type</th><th>format</th><th>default</th></tr>
      <xsl:for-each select="field">
        <tr>
          <td><xsl:value-of select="@nameT"/></td>
          <td><xsl:value-of select="@name"/></td>
          <td><xsl:value-of select="@nameA"/></td>
          <td><xsl:value-of select="@position"/></td>
          <td><xsl:value-of select="@end"/></td>
          <td><xsl:value-of select="@type"/></td>
          <td><xsl:value-of select="@format"/></td>
          <td><xsl:value-of select="@value"/></td>
        </tr>
      </xsl:for-each>
    </table>
  </xsl:template>

  <xsl:template match="model2">
    <h4>Model <xsl:value-of select="@id"/> (<xsl:value-of select="source/@url"/> to <xsl:value-of select="target/@filename"/>)</h4>
    <xsl:call-template name="options"/>
    <table border="1">
      <tr><th>field</th><th>xpath</th><th>regex</th><th>type</th><th>format</th></tr>
      <xsl:for-each select="source/field">
        <tr>
          <td><xsl:value-of select="@id"/></td>
          <td><xsl:value-of select="@xpath"/></td>
          <td><xsl:value-of select="@regex"/></td>
          <td><xsl:value-of select="@type"/></td>
          <td><xsl:value-of select="@format"/></td>
        </tr>
      </xsl:for-each>
    </table>
  </xsl:template>

  <xsl:template name="options">
    <xsl:if test="option">
      <ul>
        <xsl:for-each select="option">
          <li><xsl:value-of select="@id"/> = <xsl:value-of select="@value"/></li>
        </xsl:for-each>
      </ul>
    </xsl:if>
  </xsl:template>
</xsl:stylesheet>
