<form class="create-theme" method="post" action="${contextPath}/web/console/app/${appId!}/theme/create">
  <label>ID <input type="text" name="id"/></label>
  <label>Name <input type="text" name="name"/></label>
  <label>Description <textarea name="description"></textarea></label>
  <label>Preview Userview
    <select name="userviewId">
    <#list userviewOption as userview>
      <option value="${userview.id?html}">${(userview.name!userview.id)?html}</option>
    </#list>
    </select>
  </label>
  <button type="submit">Save</button>
</form>
