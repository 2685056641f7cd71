<div class="jasper-reports-menu">
<#if error??><p class="alert alert-danger">@@userview.jasperReportsMenu.failed@@</p><#else>
<p class="export"><a href="?export=pdf">@@userview.jasperReportsMenu.pdf@@</a></p>
${report}
</#if>
</div>
