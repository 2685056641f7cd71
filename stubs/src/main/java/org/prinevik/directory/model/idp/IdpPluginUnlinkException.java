// Stand-in for the platform core: an identity provider refused to unlink a user.
package org.prinevik.directory.model.idp;

public class IdpPluginUnlinkException extends Exception {
}
