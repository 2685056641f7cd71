<form id="${id}" method="post" action="${submitUrl}" data-selection="${dataList.selectionType!}"><script>var datalistJson = "${json}";</script><button type="submit">${buttonLabel}</button></form>
