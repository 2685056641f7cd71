<div class="loginInfo">${message!}</div>
