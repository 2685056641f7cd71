// Stand-in for the platform core's marker of elements that load their rows as a grid does.
package org.prinevik.apps.form.model;

public interface GridInnerDataRetriever {
}
