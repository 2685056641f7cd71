<div class="user-profile-menu">
<#if !user??>
  <p class="alert alert-warning">@@userview.userProfileMenu.notSignedIn@@</p>
<#else>
<#if saved??><p class="alert alert-success">@@userview.userProfileMenu.saved@@</p></#if>
<#if error?? && error == "invalidEmail"><p class="alert alert-danger">@@userview.userProfileMenu.invalidEmail@@</p></#if>
<#if error?? && error == "passwordMismatch"><p class="alert alert-danger">@@userview.userProfileMenu.passwordMismatch@@</p></#if>
<form method="post">
  <input type="hidden" name="submit" value="true"/>
  <input type="hidden" name="_nonce" value="${nonce?html}"/>
  <p><label>@@userview.userProfileMenu.username@@</label> <span class="username">${user.username?html}</span></p>
  <p><label for="firstName">@@userview.userProfileMenu.firstName@@</label> <input type="text" id="firstName" name="firstName" value="${(user.firstName!"")?html}"/></p>
  <p><label for="lastName">@@userview.userProfileMenu.lastName@@</label> <input type="text" id="lastName" name="lastName" value="${(user.lastName!"")?html}"/></p>
  <p><label for="email">@@userview.userProfileMenu.email@@</label> <input type="text" id="email" name="email" value="${(user.email!"")?html}"/></p>
  <p><label for="timeZone">@@userview.userProfileMenu.timeZone@@</label> <input type="text" id="timeZone" name="timeZone" value="${(user.timeZone!"")?html}"/></p>
  <p><label for="locale">@@userview.userProfileMenu.locale@@</label> <input type="text" id="locale" name="locale" value="${(user.locale!"")?html}"/></p>
  <p><label for="password">@@userview.userProfileMenu.password@@</label> <input type="password" id="password" name="password" value="" autocomplete="new-password"/></p>
  <p><label for="confirmPassword">@@userview.userProfileMenu.confirmPassword@@</label> <input type="password" id="confirmPassword" name="confirmPassword" value="" autocomplete="new-password"/></p>
  <button type="submit">@@userview.userProfileMenu.save@@</button>
</form>
${idpFooter}
${mfaFooter}
</#if>
</div>
