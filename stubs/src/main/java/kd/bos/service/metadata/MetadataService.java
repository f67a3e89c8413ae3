package kd.bos.service.metadata;

/**
 * Host stand-in: the metadata service, here only the export formats of forms.
 */
public interface MetadataService {

    /**
     * The export format of the form as a JSON array: one object for the header with "name"
     * (form id), "displayName", "fields" ([{"key", "caption", "type"}]) and "next" (the entries,
     * in the same shape). templateId: a bos_importtemplate whose "fields" choose the fields (0:
     * every field); plugin and extenddata are the caller's template plug-in and its data.
     */
    String getExportWriter(String formId, long templateId, String plugin, String extenddata);

    /**
     * The operations of the entity's form, each as its JSON text ({"key", "type", "name" ...}),
     * in the order of the form definition.
     */
    java.util.List<String> loadEntityAllOperationMeta(String entityNumber);
}
