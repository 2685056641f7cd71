<div class="csv-import-menu">
<#if result?? && result == "imported"><p class="alert alert-success">@@userview.csvImportMenu.imported@@</p></#if>
<#if result?? && result == "failed"><p class="alert alert-danger">@@userview.csvImportMenu.failed@@</p></#if>
<#if result?? && result == "tooLarge"><p class="alert alert-danger">@@userview.csvImportMenu.tooLarge@@</p></#if>
<form method="post" enctype="multipart/form-data">
  <label for="csvFile">@@userview.csvImportMenu.file@@</label>
  <input type="file" id="csvFile" name="csvFile" accept=".csv,text/csv"/>
  <button type="submit">@@userview.csvImportMenu.import@@</button>
</form>
</div>
