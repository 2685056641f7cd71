<#-- Stand-in for the platform's popup page (/WEB-INF/jsp/userview/popupTemplate.jsp): a plain HTML page holding the request attribute content. -->
<!DOCTYPE html>
<html><head><meta charset="UTF-8"/></head><body>${content!}</body></html>
