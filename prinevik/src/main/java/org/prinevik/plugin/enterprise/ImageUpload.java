/*
 * Handles an image field in three steps that share the request's uploads in FileStore, looked up
 * by the element's parameter name. selfValidate runs first and refuses an upload that is over the
 * size limit or not an image. formatData then writes the upload and its thumbnail to temporary
 * storage and puts the "name|path" value in a one-row set. Without an upload, formatData writes
 * the field's current value back unchanged. renderTemplate does not use the upload; it builds
 * download links from the saved record's primary key and the stored file name.
 */
package org.prinevik.plugin.enterprise;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;

import javax.imageio.ImageIO;

import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.form.model.Element;
import org.prinevik.apps.form.model.Form;
import org.prinevik.apps.form.model.FormBuilderPaletteElement;
import org.prinevik.apps.form.model.FormData;
import org.prinevik.apps.form.model.FormRow;
import org.prinevik.apps.form.model.FormRowSet;
import org.prinevik.apps.form.service.FormUtil;
import org.prinevik.commons.util.FileManager;
import org.prinevik.commons.util.FileStore;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.commons.util.ResourceBundleUtil;
import org.springframework.web.multipart.MultipartFile;

/**
 * An upload field for one image. The uploaded image is kept in the platform's temporary file store
 * with a thumbnail beside it, and the field's value names it as "fileName|tempPath" so the form's
 * store moves both into the record's folder; the stored value is the file name. Without a new
 * upload the field keeps its current file.
 */
public class ImageUpload extends Element implements FormBuilderPaletteElement {

    @Override
    public String getName() {
        return "Image Upload";
    }

    @Override
    public String getVersion() {
        return "5.0.0";
    }

    @Override
    public String getDescription() {
        return "Upload field for images, with a thumbnail";
    }

    @Override
    public String getLabel() {
        return "Image Upload";
    }

    @Override
    public String getClassName() {
        return this.getClass().getName();
    }

    @Override
    public String getPropertyOptions() {
        return AppUtil.readPluginResource(getClass().getName(), "/properties/form/imageUpload.json", null, true, null);
    }

    /** Shows the field's stored image as its thumbnail, linked to the image. */
    @Override
    public String renderTemplate(FormData formData, Map dataModel) {
        // The stored file name for this record; an empty name means no image has been saved yet.
        String fileName = FormUtil.getElementPropertyValue(this, formData);
        AppDefinition appDef = AppUtil.getCurrentAppDefinition();
        Form form = FormUtil.findRootForm(this);
        // Links need the app, the root form and the record's primary key, so a record that has no
        // primary key yet shows no image.
        if (!fileName.isEmpty() && appDef != null && form != null && formData.getPrimaryKeyValue() != null) {
            // The common prefix is context path +
            // /web/client/app/{appId}/{version}/form/download/{formId}/{encoded primary key}/, and
            // the file name is appended after it.
            String url = AppUtil.getRequestContextPath() + "/web/client/app/" + appDef.getAppId() + "/" + appDef.getVersion()
                    + "/form/download/" + form.getPropertyString(FormUtil.PROPERTY_ID) + "/" + encode(formData.getPrimaryKeyValue()) + "/";
            dataModel.put("imageUrl", url + encode(fileName) + ".");
            // The thumbnail is addressed as the file name plus ".thumb.jpg", so "photo.png" links
            // to "photo.png.thumb.jpg".
            dataModel.put("thumbnailUrl", url + encode(fileName + ".thumb.jpg") + ".");
        }
        // Read-only state and validator decoration are set whether or not an image exists, so the
        // template always has them.
        dataModel.put("readonly", FormUtil.isReadonly(this, formData));
        dataModel.put("decoration", FormUtil.getElementValidatorDecoration(this, formData));
        return FormUtil.generateElementHtml(this, formData, "imageUpload.ftl", dataModel);
    }

    protected String encode(String value) {
        // URLEncoder uses form encoding, which turns a space into "+", and a path segment needs
        // "%20" instead. "my photo.png" becomes "my+photo.png" and then "my%20photo.png". A
        // literal "+" was already encoded as "%2B", so the replace does not touch it.
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /** Refuses an upload over the size limit or one that is not an image. */
    @Override
    public Boolean selfValidate(FormData formData) {
        String paramName = FormUtil.getElementParameterName(this);
        MultipartFile file = FileStore.getFile(paramName);
        Collection<String> errors = FileStore.getFileErrorList();
        // FileStore records an oversized upload by its parameter name, and that is checked before
        // the file's content is read.
        if (errors != null && errors.contains(paramName)) {
            formData.addFormError(paramName, ResourceBundleUtil.getMessage("general.error.fileSizeTooLarge", new Object[] {FileStore.getFileSizeLimit()}));
            return false;
        }
        // An absent or empty upload passes, because the field then keeps its current file.
        if (file != null && !file.isEmpty()) {
            boolean image = false;
            try {
                // ImageIO.read returns null when no installed reader recognises the format, so an
                // image in such a format is refused as well.
                image = ImageIO.read(file.getInputStream()) != null;
            } catch (IOException e) {
                // unreadable: not an image
            }
            if (!image) {
                formData.addFormError(paramName, AppPluginUtil.getMessage("form.imageUpload.notImage", getClassName(), "message/form/ImageUpload"));
                return false;
            }
        }
        return true;
    }

    /** A new upload is stored with its thumbnail and given as "fileName|tempPath"; else the current file name. */
    @Override
    public FormRowSet formatData(FormData formData) {
        String id = getPropertyString(FormUtil.PROPERTY_ID);
        // Without an id there is no column to write to, so no rows are produced.
        if (id.isEmpty()) {
            return null;
        }
        // The current value is the default, so a submit without a new upload writes the existing
        // file name back.
        String value = FormUtil.getElementPropertyValue(this, formData);
        MultipartFile file = FileStore.getFile(FormUtil.getElementParameterName(this));
        if (file != null && !file.isEmpty()) {
            try {
                // The thumbnail is made from the stored path, so it can only be created after
                // storeFile succeeds.
                String path = FileManager.storeFile(file);
                FileManager.createThumbnail(path, FileManager.THUMBNAIL_SIZE, FileManager.THUMBNAIL_SIZE);
                File stored = FileManager.getFileByPath(path);
                // For a stored file named "photo.png", the value becomes "photo.png|" followed by
                // that file's absolute path.
                value = stored.getName() + "|" + stored.getAbsolutePath();
            } catch (IOException e) {
                // If storing fails, the error is logged and value still holds the current file
                // name, which is what gets saved.
                LogUtil.error(getClassName(), e, "Cannot store the image " + file.getOriginalFilename());
            }
        }
        FormRow row = new FormRow();
        // The set holds a single row with a single property, keyed by the element's id.
        row.setProperty(id, value);
        FormRowSet rows = new FormRowSet();
        rows.add(row);
        return rows;
    }

    @Override
    public String getFormBuilderTemplate() {
        return "<label class='label'>" + getLabel() + "</label><input type='file' accept='image/*' />";
    }

    @Override
    public String getFormBuilderCategory() {
        return "Enterprise";
    }

    @Override
    public int getFormBuilderPosition() {
        return 900;
    }

    @Override
    public String getFormBuilderIcon() {
        return "<i class=\"fas fa-image\"></i>";
    }
}
