// Stand-in for the platform core's workflow manager: variables kept in memory per process or activity instance, deployed XPDL packages by version.
package org.prinevik.workflow.model.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WorkflowManager {

    private final Map<String, Map<String, String>> variables = new ConcurrentHashMap<String, Map<String, String>>();
    private final Map<String, byte[]> packageContents = new ConcurrentHashMap<String, byte[]>();

    public String getProcessVariable(String processId, String variableId) {
        Map<String, String> vars = variables.get(processId);
        return vars != null ? vars.get(variableId) : null;
    }

    public void activityVariable(String activityId, String variableId, Object value) {
        variables.computeIfAbsent(activityId, k -> new ConcurrentHashMap<String, String>()).put(variableId, String.valueOf(value));
    }

    /** Deploys the XPDL as the package's next version (1, 2, ...) and returns that version. */
    public synchronized String processUpload(String packageId, byte[] processDefinitionData) {
        int version = 1;
        while (packageContents.containsKey(packageId + "#" + version)) {
            version++;
        }
        packageContents.put(packageId + "#" + version, processDefinitionData);
        return String.valueOf(version);
    }

    /** The XPDL of the package version deployed in the engine, else null. */
    public byte[] getPackageContent(String packageId, String version) {
        return packageContents.get(packageId + "#" + version);
    }

    /** The process definitions in the deployed package version's XPDL, with ids packageId#version#processDefId. */
    public java.util.Collection<org.prinevik.workflow.model.WorkflowProcess> getProcessList(String packageId, String version) {
        java.util.Collection<org.prinevik.workflow.model.WorkflowProcess> list = new java.util.ArrayList<org.prinevik.workflow.model.WorkflowProcess>();
        byte[] xpdl = getPackageContent(packageId, version);
        if (xpdl == null) {
            return list;
        }
        try {
            org.w3c.dom.NodeList nodes = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new java.io.ByteArrayInputStream(xpdl)).getElementsByTagName("WorkflowProcess");
            for (int i = 0; i < nodes.getLength(); i++) {
                org.w3c.dom.Element e = (org.w3c.dom.Element) nodes.item(i);
                org.prinevik.workflow.model.WorkflowProcess process = new org.prinevik.workflow.model.WorkflowProcess();
                process.setId(packageId + "#" + version + "#" + e.getAttribute("Id"));
                process.setName(e.getAttribute("Name"));
                process.setPackageId(packageId);
                process.setVersion(version);
                list.add(process);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Package " + packageId + " version " + version + " cannot be read", e);
        }
        return list;
    }
}
