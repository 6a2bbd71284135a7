/*
 * Converts one XMI model document into a rewritten XMI file. readAndModify parses the source with
 * dom4j and records the Model id length and the id of the type named ModelicaReal in static
 * fields. It then strips private visibility, reshapes or deletes the root's stereotype children,
 * and calls handleModel on the Model to add profile applications and restructure its nested
 * classes. A last pass drops stereotypes whose base_ references point outside the Model. The
 * document is pretty-printed to the result path, its root start tag is replaced through temp.xml,
 * and the temp file's bytes are copied back over the result.
 */
package com.norlafen.transform.preprocess;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.QName;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * Holds the parsed root in an instance field, so handleModel only works after readAndModify has
 * set it. IdLength and dataTypeId are static and keep the values from the last run.
 */
public class ReadAndModify {
    /**
     * Root-level elements whose local name is in this list are removed whole in the first pass of
     * readAndModify. handleModel does not consult this list; it removes Extension elements under
     * the Model itself.
     */
    private final String[] toDelete = new String[]{"Documentation", "Extension", "Customization",
            "DiagramInfo", "ValueType", "Unit", "ModelicaType", "Block"};
    /**
     * A fixed-size list view over toDelete, used only for its contains lookup.
     */
    private List<String> listToDelete = Arrays.asList(toDelete);
    /**
     * Set to the document root at the start of readAndModify. handleModel and the ownedRule and
     * ownedConnector branches append new stereotype elements here, not to the Model.
     */
    private Element Root = null;
    /**
     * Length of the Model's id string; each id from makeRandomId has this many digits.
     */
    private static int IdLength;
    /**
     * Id of the ModelicaReal type, found by readAndModify's ModelicaType scan. handleModel turns
     * an ownedAttribute's plain type reference equal to this id into a DataType child.
     */
    private static String dataTypeId;

    /**
     * read Papyrus's .uml file and modify it.
     * @param sourcePath source file's path.
     * @param resultPath result file's path.
     * @return a File, modified.
     * @throws Exception
     */
    public File readAndModify(String sourcePath, String resultPath) throws Exception {
        File sourceFile = new File(sourcePath);
        File resultFile = new File(resultPath);
        SAXReader reader = new SAXReader();
        // external entities and DTDs are not resolved
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        // Parsing with entity and DTD loading turned off means a source that declares a DOCTYPE is
        // read without fetching anything it points to.
        Document doc = reader.read(sourceFile);
        Element root = doc.getRootElement();
        this.Root = root;
        // dom4j's attribute(String) matches the local name, so "id" finds the Model's xmi:id.
        // Example: a 23-character Model id makes every generated xmi:id a 23-digit string.
        IdLength = this.Root.element("Model").attribute("id").getText().length();
        // Only direct children of the root are scanned. When several ModelicaType elements point
        // at a ModelicaReal class, the last one in document order sets dataTypeId.
        List<Element> list = this.Root.elements("ModelicaType");
        for (Element e : list) {
            System.out.println("QName: " + e.getQName());
            if (this.findDataType(this.Root, e.attribute("base_Class").getText()))
                dataTypeId = e.attribute("base_Class").getText();
        }
        System.out.println("dataTypeId: " + dataTypeId);
        // Runs before any reshaping, over every descendant of the root, so private visibility is
        // gone from the Model and the stereotypes alike.
        this.removePrivateVisibility(root);
        // First pass over the root's direct children; each branch keys on the local name, so the
        // element's prefix does not matter.
        Iterator<Element> it = root.elementIterator();
        while (it.hasNext()) {
            Element element = it.next();
            System.out.println(element.getQualifiedName());
            if (this.listToDelete.contains(element.getName())) {
                element.getParent().remove(element);
            }
            else if (element.getName().equals("Model")) {
                this.handleModel(element);
            }
            else if (element.getName().equals("ModelicaValueProperty")) {
                List<Element> modifications = element.elements("modification");
                // A ModelicaValueProperty is merged only when it has a modification child, a
                // variability attribute or a flowFlag attribute. Either way it is removed below.
                if (!modifications.isEmpty() || element.attribute("variability") != null || element.attribute("flowFlag") != null) {
                    List<Element> valueProperties = this.Root.elements("ValueProperty");
                    for (Element e : valueProperties) {
                        // The first ValueProperty whose base_Property equals this one's receives
                        // the data; the break stops any later match from also receiving it.
                        if (e.attribute("base_Property").getText().equals(element.attribute("base_Property").getText())) {
                            // Only the value "parameter" is carried over; any other variability is
                            // dropped with the source element.
                            if (element.attribute("variability") != null && element.attribute("variability").getText().equals("parameter"))
                                e.addAttribute("variability", "parameter");
                            if (element.attribute("flowFlag") != null && element.attribute("flowFlag").getText().equals("flow"))
                                e.addAttribute("flowFlag", "flow");
                            // Each modification is copied as a new child holding only its text;
                            // attributes on the original modification are not copied.
                            for (Element modification : modifications) {
                                e.addElement("modification").setText(modification.getText());
                            }
                            break;
                        }
                    }
                }
                // Removed whether or not a matching ValueProperty was found, so unmatched
                // modifications are lost.
                element.getParent().remove(element);
            }
            else if (element.getName().equals("ModelicaPort")) {
                // The QName carries the prefix as plain text with no namespace. The prefixes used
                // from here on are declared only by the root start tag written later in this
                // method.
                element.setQName(new QName("Components:ModelicaPort"));
                // Pairs every ModelicaPort with a new root-level FlowPort stereotype that shares
                // its base_Port and has a fresh random xmi:id.
                this.Root.addElement(new QName("PortAndFlows:FlowPort"))
                        .addAttribute("xmi:id", this.makeRandomId(IdLength))
                        .addAttribute("base_Port", element.attribute("base_Port").getText());
            }
            else if (element.getName().equals("ModelicaConnector")) {
                element.setQName(new QName("Classes:ModelicaConnector"));
                // Removing base_Class and adding it back after base_Classifier leaves both
                // attributes holding the same id, with base_Classifier written first.
                Attribute a = element.attribute("base_Class");
                String idS = a.getText();
                a.getParent().remove(a);
                element.addAttribute("base_Classifier", idS)
                        .addAttribute("base_Class", idS);
                // The new Block stereotype reads base_Class after the rewrite above, so it
                // references the same class as the connector.
                this.Root.addElement(new QName("Blocks:Block"))
                        .addAttribute("xmi:id", this.makeRandomId(IdLength))
                        .addAttribute("base_Class", element.attribute("base_Class").getText());
            }
            else if (element.getName().equals("ModelicaModel")) {
                element.setQName(new QName("Classes:ModelicaModel"));
                Attribute a = element.attribute("base_Class");
                String idS = a.getText();
                a.getParent().remove(a);
                element.addAttribute("base_Classifier", idS)
                        .addAttribute("base_Class", idS);
                this.Root.addElement(new QName("Blocks:Block"))
                        .addAttribute("xmi:id", this.makeRandomId(IdLength))
                        .addAttribute("base_Class", element.attribute("base_Class").getText());
            }
            else if (element.getName().equals("ModelicaPackage")) {
                element.setQName(new QName("Classes:ModelicaPackage"));
                // Attribute names are gathered first and removed after the loop, so the element's
                // attribute list is not changed while attributeIterator is walking it.
                List<QName> list_of_qname = new ArrayList<>();
                Iterator<Attribute> it_temp = element.attributeIterator();
                while (it_temp.hasNext()) {
                    Attribute a = it_temp.next();
                    // Any attribute whose value is exactly "false" is dropped, whatever its name;
                    // "False" or "true" are kept.
                    if (a.getText().equals("false"))
                        list_of_qname.add(a.getQName());
                }
                for (QName q : list_of_qname)
                    element.remove(element.attribute(q));
                Attribute a = element.attribute("base_Class");
                String idS = a.getText();
                a.getParent().remove(a);
                element.addAttribute("base_Classifier", idS)
                        .addAttribute("base_Class", idS);
                this.Root.addElement(new QName("Blocks:Block"))
                        .addAttribute("xmi:id", this.makeRandomId(IdLength))
                        .addAttribute("base_Class", element.attribute("base_Class").getText());
            }
            else if (element.getName().equals("PartProperty")) {
                element.setQName(new QName("Components:ModelicaPart"));
            }
        }
        // The Model subtree is the search scope for findBase, so only references to elements
        // inside the Model count as resolved.
        Element model = this.Root.element("Model");
        Iterator<Element> it1 = this.Root.elementIterator();
        while (it1.hasNext()) {
            Element stereotype = it1.next();
            // Skipping the Model keeps it from being tested and removed like a stereotype.
            if (stereotype.getQualifiedName().equals("uml:Model"))
                continue;
            // ValueProperty is renamed only now, after the first pass has looked it up by that
            // name to merge ModelicaValueProperty data.
            if (stereotype.getName().equals("ValueProperty"))
                stereotype.setName("Components:ModelicaValueProperty");
            Iterator<Attribute> it_a = stereotype.attributeIterator();
            while (it_a.hasNext()) {
                Attribute base_something  = it_a.next();
                Pattern p = Pattern.compile("^base_[a-zA-Z]+");
                Matcher m = p.matcher(base_something.getName());
                // The pattern needs "base_" followed by at least one letter at the start of the
                // name. Example: base_Port="X" with no element in the Model whose id is X removes
                // the stereotype; a bare attribute named "base_" is never tested.
                if (m.find() && !this.findBase(model, base_something.getText())) {
                    System.out.println(
                            "###: " + stereotype.getQualifiedName() + ": " + base_something.getText()
                    );
                    stereotype.getParent().remove(stereotype);
                    // The element is already detached, so its other attributes need no check; one
                    // unresolved base_ reference is enough to drop it.
                    break;
                }
            }
        }
        FileOutputStream out = new FileOutputStream(resultFile);
        // The pretty printer puts the root start tag on its own line, which lets the line scan
        // below find and replace it whole.
        OutputFormat format = OutputFormat.createPrettyPrint();
        format.setEncoding("UTF-8");
        XMLWriter writer = new XMLWriter(out, format);
        writer.write(doc);
        writer.close();
        // temp.xml goes in the result file's directory and is left there after the copy back.
        String file_temp = resultFile.getAbsoluteFile().getParent() + "//temp.xml";
        BufferedReader br = new BufferedReader(new FileReader(resultFile, StandardCharsets.UTF_8));
        BufferedWriter bw = new BufferedWriter(new FileWriter(new File(file_temp), StandardCharsets.UTF_8));
        try {
            String line = null;
            boolean isPartOfStereotype = false;
            while ((line = br.readLine()) != null) {
                // The whole root start tag line is replaced with a fixed tag. The source root's
                // own namespace declarations are dropped, and declarations for xmi, xsi, ecore,
                // uml and every prefix introduced above are written instead.
                if (line.startsWith("<xmi:XMI ")) {
                    bw.write("<xmi:XMI xmi:version=\"20131001\" " +
                            "xmlns:xmi=\"http://www.omg.org/spec/XMI/20131001\" " +
                            "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
                            "xmlns:Blocks=\"http://www.eclipse.org/papyrus/0.7.0/SysML/Blocks\" " +
                            "xmlns:Classes=\"http://www.femto-st.fr/disc/SysML4Modelica/Classes\" " +
                            "xmlns:Components=\"http://www.femto-st.fr/disc/SysML4Modelica/Components\" " +
                            "xmlns:EquationsAndAlgorithms=\"http://www.femto-st.fr/disc/SysML4Modelica/EquationsAndAlgorithms\" " +
                            "xmlns:PortAndFlows=\"http://www.eclipse.org/papyrus/0.7.0/SysML/PortAndFlows\" " +
                            "xmlns:Requirements=\"http://www.eclipse.org/papyrus/0.7.0/SysML/Requirements\" " +
                            "xmlns:ecore=\"http://www.eclipse.org/emf/2002/Ecore\" " +
                            "xmlns:uml=\"http://www.eclipse.org/uml2/5.0.0/UML\" " +
                            "xsi:schemaLocation=\"" +
                            "http://www.eclipse.org/papyrus/0.7.0/SysML/Blocks " +
                            "http://www.eclipse.org/papyrus/0.7.0/SysML#//blocks " +
                            "http://www.femto-st.fr/disc/SysML4Modelica/Classes " +
                            "http://www.femto-st.fr/disc/SysML4Modelica#//classes " +
                            "http://www.femto-st.fr/disc/SysML4Modelica/Components " +
                            "http://www.femto-st.fr/disc/SysML4Modelica#//components " +
                            "http://www.femto-st.fr/disc/SysML4Modelica/EquationsAndAlgorithms " +
                            "http://www.femto-st.fr/disc/SysML4Modelica#//equationsandalgorithms " +
                            "http://www.eclipse.org/papyrus/0.7.0/SysML/PortAndFlows " +
                            "http://www.eclipse.org/papyrus/0.7.0/SysML#//portandflows " +
                            "http://www.eclipse.org/papyrus/0.7.0/SysML/Requirements " +
                            "http://www.eclipse.org/papyrus/0.7.0/SysML#//requirements" +
                            "\">");
                    bw.newLine();
                    continue;
                }
                bw.write(line);
                bw.newLine();
            }
        } finally {
            br.close();
            bw.close();
        }
        // to copy all the content of temp file to result file
        BufferedInputStream bis = null;
        // The copy overwrites the result file with the rewritten text byte for byte, so the result
        // holds the new root tag.
        BufferedOutputStream bos = null;
        try {
            bis = new BufferedInputStream(new FileInputStream(new File(file_temp)));
            bos = new BufferedOutputStream(new  FileOutputStream(resultFile));
            byte[] bytes = new byte[1024];
            int num = 0;
            // read returns -1 at end of stream; num can be less than 1024 on the last chunk, so
            // only num bytes are written.
            while ((num = bis.read(bytes)) != -1) {
                bos.write(bytes, 0, num);
                bos.flush();
            }
            // The finally block still closes both streams after this return and before the caller
            // gets the file.
            return resultFile;
        } finally {
            bis.close();
            bos.close();
        }
    }

    /**
     * Appends sixteen fixed profileApplication children to the Model, each with an eAnnotations
     * reference and an appliedProfile href, then walks the Model's children to delete Extension,
     * ownedComment, Profile and Package content. Inside each uml:Class packagedElement it rewrites
     * the ownedAttribute, generalization, Extension, ownedRule and ownedConnector elements found
     * two levels below each nestedClassifier. New equation and connection stereotypes are appended
     * to the stored Root, so readAndModify must have set Root and IdLength first.
     */
    private void handleModel(Element root) {
        // The xmi ids and hrefs of the profile applications are fixed strings, so repeated runs
        // produce the same profile application ids.
        Element newe = root.addElement("profileApplication").addAttribute("xmi:id", "_ioHUUCqIEeOAKMp9jIGVCg");
        newe.addElement("eAnnotations").addAttribute("xmi:id", "_ioKXoCqIEeOAKMp9jIGVCg")
                .addAttribute("source", "http://www.eclipse.org/uml2/2.0.0/UML")
                .addElement("references").addAttribute("xmi:type", "ecore:EPackage")
                .addAttribute("href", "http://www.eclipse.org/papyrus/0.7.0/SysML#/");
        newe.addElement("appliedProfile").addAttribute("href",
                "pathmap://SysML_PROFILES/SysML.profile.uml#_TZ_nULU5EduiKqCzJMWbGw");
        newe = root.addElement("profileApplication").addAttribute("xmi:id", "_jF41cCqIEeOAKMp9jIGVCg");
        newe.addElement("eAnnotations").addAttribute("xmi:id", "_jF41cSqIEeOAKMp9jIGVCg")
                .addAttribute("source", "http://www.eclipse.org/uml2/2.0.0/UML")
                .addElement("references").addAttribute("xmi:type", "ecore:EPackage")
                .addAttribute("href", "http://www.eclipse.org/papyrus/0.7.0/SysML#//modelelements");
        newe.addElement("appliedProfile").addAttribute("href",
                "pathmap://SysML_PROFILES/SysML.profile.uml#_Gx8MgLX7EduFmqQsrNB9lw");
        newe = root.addElement("profileApplication").addAttribute("xmi:id", "_jF74wCqIEeOAKMp9jIGVCg");
        newe.addElement("eAnnotations").addAttribute("xmi:id", "_jF8f0CqIEeOAKMp9jIGVCg")
                .addAttribute("source", "http://www.eclipse.org/uml2/2.0.0/UML")
                .addElement("references").addAttribute("xmi:type", "ecore:EPackage")
                .addAttribute("href", "http://www.eclipse.org/papyrus/0.7.0/SysML#//blocks");
        newe.addElement("appliedProfile").addAttribute("href",
                "pathmap://SysML_PROFILES/SysML.profile.uml#_fSw28LX7EduFmqQsrNB9lw");
        newe = root.addElement("profileApplication").addAttribute("xmi:id", "_jF8f0SqIEeOAKMp9jIGVCg");
        newe.addElement("eAnnotations").addAttribute("xmi:id", "_jF9G4CqIEeOAKMp9jIGVCg")
                .addAttribute("source", "http://www.eclipse.org/uml2/2.0.0/UML")
                .addElement("references").addAttribute("xmi:type", "ecore:EPackage")
                .addAttribute("href", "http://www.eclipse.org/papyrus/0.7.0/SysML#//portandflows");
        newe.addElement("appliedProfile").addAttribute("href",
                "pathmap://SysML_PROFILES/SysML.profile.uml#_rpx28LX7EduFmqQsrNB9lw");
        newe = root.addElement("profileApplication").addAttribute("xmi:id", "_jF9G4SqIEeOAKMp9jIGVCg");
        newe.addElement("eAnnotations").addAttribute("xmi:id", "_jF9t8CqIEeOAKMp9jIGVCg")
                .addAttribute("source", "http://www.eclipse.org/uml2/2.0.0/UML")
                .addElement("references").addAttribute("xmi:type", "ecore:EPackage")
                .addAttribute("href", "http://www.eclipse.org/papyrus/0.7.0/SysML#//constraints");
        newe.addElement("appliedProfile").addAttribute("href",
                "pathmap://SysML_PROFILES/SysML.profile.uml#_5WYJ0LX7EduFmqQsrNB9lw");
        newe = root.addElement("profileApplication").addAttribute("xmi:id", "_jF9t8SqIEeOAKMp9jIGVCg");
        newe.addElement("eAnnotations").addAttribute("xmi:id", "_jF-VACqIEeOAKMp9jIGVCg")
                .addAttribute("source", "http://www.eclipse.org/uml2/2.0.0/UML")
                .addElement("references").addAttribute("xmi:type", "ecore:EPackage")
                .addAttribute("href", "http://www.eclipse.org/papyrus/0.7.0/SysML#//activities");
        newe.addElement("appliedProfile").addAttribute("href",
                "pathmap://SysML_PROFILES/SysML.profile.uml#_C2zXMLX8EduFmqQsrNB9lw");
        newe = root.addElement("profileApplication").addAttribute("xmi:id", "_jF-VASqIEeOAKMp9jIGVCg");
        newe.addElement("eAnnotations").addAttribute("xmi:id", "_jF-VAiqIEeOAKMp9jIGVCg")
                .addAttribute("source", "http://www.eclipse.org/uml2/2.0.0/UML")
                .addElement("references").addAttribute("xmi:type", "ecore:EPackage")
                .addAttribute("href", "http://www.eclipse.org/papyrus/0.7.0/SysML#//allocations");
        newe.addElement("appliedProfile").addAttribute("href",
                "pathmap://SysML_PROFILES/SysML.profile.uml#_NxdG4LX8EduFmqQsrNB9lw");
        newe = root.addElement("profileApplication").addAttribute("xmi:id", "_jF-8ECqIEeOAKMp9jIGVCg");
        newe.addElement("eAnnotations").addAttribute("xmi:id", "_jF-8ESqIEeOAKMp9jIGVCg")
                .addAttribute("source", "http://www.eclipse.org/uml2/2.0.0/UML")
                .addElement("references").addAttribute("xmi:type", "ecore:EPackage")
                .addAttribute("href", "http://www.eclipse.org/papyrus/0.7.0/SysML#//requirements");
        newe.addElement("appliedProfile").addAttribute("href",
                "pathmap://SysML_PROFILES/SysML.profile.uml#_OOJC4LX8EduFmqQsrNB9lw");
        newe = root.addElement("profileApplication").addAttribute("xmi:id", "_jF_jICqIEeOAKMp9jIGVCg");
        newe.addElement("eAnnotations").addAttribute("xmi:id", "_jF_jISqIEeOAKMp9jIGVCg")
                .addAttribute("source", "http://www.eclipse.org/uml2/2.0.0/UML")
                .addElement("references").addAttribute("xmi:type", "ecore:EPackage")
                .addAttribute("href", "http://www.eclipse.org/papyrus/0.7.0/SysML#//interactions");
        newe.addElement("appliedProfile").addAttribute("href",
                "pathmap://SysML_PROFILES/SysML.profile.uml#_meOioLX8EduFmqQsrNB9lw");
        newe = root.addElement("profileApplication").addAttribute("xmi:id", "_jF_jIiqIEeOAKMp9jIGVCg");
        newe.addElement("eAnnotations").addAttribute("xmi:id", "_jGAKMCqIEeOAKMp9jIGVCg")
                .addAttribute("source", "http://www.eclipse.org/uml2/2.0.0/UML")
                .addElement("references").addAttribute("xmi:type", "ecore:EPackage")
                .addAttribute("href", "http://www.eclipse.org/papyrus/0.7.0/SysML#//statemachines");
        newe.addElement("appliedProfile").addAttribute("href",
                "pathmap://SysML_PROFILES/SysML.profile.uml#_nAF5kLX8EduFmqQsrNB9lw");
        newe = root.addElement("profileApplication").addAttribute("xmi:id", "_jGAKMSqIEeOAKMp9jIGVCg");
        newe.addElement("eAnnotations").addAttribute("xmi:id", "_jGAKMiqIEeOAKMp9jIGVCg")
                .addAttribute("source", "http://www.eclipse.org/uml2/2.0.0/UML")
                .addElement("references").addAttribute("xmi:type", "ecore:EPackage")
                .addAttribute("href", "http://www.eclipse.org/papyrus/0.7.0/SysML#//usecases");
        newe.addElement("appliedProfile").addAttribute("href",
                "pathmap://SysML_PROFILES/SysML.profile.uml#_neZmMLX8EduFmqQsrNB9lw");
        newe = root.addElement("profileApplication").addAttribute("xmi:id", "_o01VQCqIEeOAKMp9jIGVCg");
        newe.addElement("eAnnotations").addAttribute("xmi:id", "_o1cZQCqIEeOAKMp9jIGVCg")
                .addAttribute("source", "http://www.eclipse.org/uml2/2.0.0/UML")
                .addElement("references").addAttribute("xmi:type", "ecore:EPackage")
                .addAttribute("href", "http://www.femto-st.fr/disc/SysML4Modelica#/");
        newe.addElement("appliedProfile").addAttribute("href",
                "pathmap://SysML4Modelica_PROFILES/SysML4Modelica.profile.uml#_DPX8cCmvEeOqNeVB2HB3cA");
        newe = root.addElement("profileApplication").addAttribute("xmi:id", "_o18IgCqIEeOAKMp9jIGVCg");
        newe.addElement("eAnnotations").addAttribute("xmi:id", "_o2dF4CqIEeOAKMp9jIGVCg")
                .addAttribute("source", "http://www.eclipse.org/uml2/2.0.0/UML")
                .addElement("references").addAttribute("xmi:type", "ecore:EPackage")
                .addAttribute("href", "http://www.femto-st.fr/disc/SysML4Modelica#//classes");
        newe.addElement("appliedProfile").addAttribute("href",
                "pathmap://SysML4Modelica_PROFILES/SysML4Modelica.profile.uml#_4fFNMCmvEeOqNeVB2HB3cA");
        newe = root.addElement("profileApplication").addAttribute("xmi:id", "_o3PwECqIEeOAKMp9jIGVCg");
        newe.addElement("eAnnotations").addAttribute("xmi:id", "_o3scACqIEeOAKMp9jIGVCg")
                .addAttribute("source", "http://www.eclipse.org/uml2/2.0.0/UML")
                .addElement("references").addAttribute("xmi:type", "ecore:EPackage")
                .addAttribute("href", "http://www.femto-st.fr/disc/SysML4Modelica#//types");
        newe.addElement("appliedProfile").addAttribute("href",
                "pathmap://SysML4Modelica_PROFILES/SysML4Modelica.profile.uml#_73GR4CmvEeOqNeVB2HB3cA");
        newe = root.addElement("profileApplication").addAttribute("xmi:id", "_o4BMICqIEeOAKMp9jIGVCg");
        newe.addElement("eAnnotations").addAttribute("xmi:id", "_o4bb0CqIEeOAKMp9jIGVCg")
                .addAttribute("source", "http://www.eclipse.org/uml2/2.0.0/UML")
                .addElement("references").addAttribute("xmi:type", "ecore:EPackage")
                .addAttribute("href", "http://www.femto-st.fr/disc/SysML4Modelica#//components");
        newe.addElement("appliedProfile").addAttribute("href",
                "pathmap://SysML4Modelica_PROFILES/SysML4Modelica.profile.uml#_s--8MCmxEeOqNeVB2HB3cA");
        newe = root.addElement("profileApplication").addAttribute("xmi:id", "_o5hA8CqIEeOAKMp9jIGVCg");
        newe.addElement("eAnnotations").addAttribute("xmi:id", "_o57QoCqIEeOAKMp9jIGVCg")
                .addAttribute("source", "http://www.eclipse.org/uml2/2.0.0/UML")
                .addElement("references").addAttribute("xmi:type", "ecore:EPackage")
                .addAttribute("href", "http://www.femto-st.fr/disc/SysML4Modelica#//other");
        newe.addElement("appliedProfile").addAttribute("href",
                "pathmap://SysML4Modelica_PROFILES/SysML4Modelica.profile.uml#_ydnvICmxEeOqNeVB2HB3cA");
        // This walk also meets the profileApplication children added above; none of the branches
        // below matches their name, so they stay.
        Iterator<Element> it = root.elementIterator();
        while (it.hasNext()) {
            Element e = it.next();
            if (e.getName().equals("Extension")) {
                e.getParent().remove(e);
            }
            else if (e.getName().equals("ownedComment")) {
                e.getParent().remove(e);
            }
            else if (e.getName().equals("packagedElement")){
                // The lookup by "type" matches the local name, so this reads the packagedElement's
                // xmi:type.
                if (e.attribute("type").getText().equals("uml:Profile")) {
                    e.getParent().remove(e);
                }
                else if (e.attribute("type").getText().equals("uml:Class")) {
                    // Collects the direct children of every nestedClassifier of this class. Each
                    // of those (e_mid) is then scanned for its own children.
                    Iterator<Element> it_temp = e.elements("nestedClassifier").stream()
                            .flatMap(e_nest -> e_nest.elements().stream()).iterator();
                    while (it_temp.hasNext()) {
                        Element e_mid = it_temp.next();
                        Iterator<Element> itTemp = e_mid.elementIterator();
                        while (itTemp.hasNext()) {
                            Element ee = itTemp.next();
                            if (ee.getName().equals("ownedAttribute")) {
                                // With both xmi:type and a plain type attribute present, this
                                // lookup returns the first one, which is expected to be xmi:type.
                                if (ee.attribute("type").getText().equals("uml:Property")) {
                                    // An existing type child is always replaced with a DataType
                                    // reference to the fixed library href, whatever type it
                                    // pointed to.
                                    if (ee.element("type") != null) {
                                        ee.remove(ee.element("type"));
                                        ee.addElement("type").addAttribute("xmi:type", "uml:DataType")
                                                .addAttribute("href", "pathmap://SysML4Modelica_LIBRARIES/modelica.primitivetype.uml#_BwlE8O2IEeOP6pHABlJMzA");
                                    }
                                    else {
                                        // Finds the second attribute whose local name is "type",
                                        // skipping the first (xmi:type). Example:
                                        // xmi:type="uml:Property" type="X" makes typeQname the
                                        // QName of type="X".
                                        boolean firstType = true;
                                        QName typeQname = null;
                                        Iterator<Attribute> ita = ee.attributeIterator();
                                        while(ita.hasNext()) {
                                            Attribute attribute = ita.next();
                                            if (attribute.getName().equals("type")) {
                                                if (!firstType) {
                                                    typeQname = attribute.getQName();
                                                    break;
                                                }
                                                firstType = false;
                                            }
                                        }
                                        if (typeQname != null) {
                                            Attribute aType = ee.attribute(typeQname);
                                            // Only a type reference equal to dataTypeId is
                                            // converted. Example: type="X" with dataTypeId "X"
                                            // loses the attribute and gains a type child with the
                                            // DataType href; any other id is left as an attribute.
                                            if (aType.getText().equals(dataTypeId)) {
                                                ee.remove(aType);
                                                ee.addElement("type").addAttribute("xmi:type", "uml:DataType")
                                                        .addAttribute("href", "pathmap://SysML4Modelica_LIBRARIES/modelica.primitivetype.uml#_BwlE8O2IEeOP6pHABlJMzA");
                                            }
                                        }
                                    }
                                }
                            }
                            else if (ee.getName().equals("generalization"))
                                ee.getParent().remove(ee);
                            else if (ee.getName().equals("Extension"))
                                ee.getParent().remove(ee);
                            else if (ee.getName().equals("ownedRule")) {
                                if (ee.element("specification") != null) {
                                    Element constrainedElement = ee.element("constrainedElement");
                                    Element specification = ee.element("specification");
                                    Element body = specification.element("body");
                                    if (body != null) {
                                        // One new constraint is made per body line, with all
                                        // semicolons stripped. Example: "x = 1;\ny = 2;" gives
                                        // values "x = 1" and "y = 2". A blank line in the middle
                                        // gives a constraint with an empty value, while trailing
                                        // empty strings are dropped by split.
                                        String[] equations = body.getText().split("\n");
                                        for (int i = 0; i != equations.length; ++ i) {
                                            equations[i] = equations[i].replaceAll(";", "");
                                        }
                                        for (String eq : equations) {
                                            // Each new ownedRule goes to the same parent as the
                                            // original, gets a random id, and is paired with a
                                            // root-level ModelicaEquation stereotype whose
                                            // base_Constraint holds that id.
                                            Element ownedRule = ee.getParent().addElement("ownedRule");
                                            String id = this.makeRandomId(IdLength);
                                            ownedRule.addAttribute("xmi:type", "uml:Constraint")
                                                    .addAttribute("xmi:id", id)
                                                    .addAttribute("name", "");
                                            this.Root.addElement(new QName("EquationsAndAlgorithms:ModelicaEquation"))
                                                    .addAttribute("xmi:id", this.makeRandomId(IdLength))
                                                    .addAttribute("base_Constraint", id);
                                            // The constrainedElement link is copied only when the
                                            // original rule had one; "idref" matches the xmi:idref
                                            // attribute by local name.
                                            if (constrainedElement != null)
                                                ownedRule.addElement("constrainedElement")
                                                        .addAttribute("xmi:idref", constrainedElement.attribute("idref").getText());
                                            ownedRule.addElement("specification")
                                                    .addAttribute("xmi:type", "uml:LiteralString")
                                                    .addAttribute("xmi:id", this.makeRandomId(IdLength))
                                                    .addAttribute("name", "")
                                                    .addAttribute("value", eq);
                                        }
                                    }
                                }
                                // The original ownedRule is removed in every case, so a rule
                                // without a specification or body disappears with no replacement.
                                ee.getParent().remove(ee);
                            }
                            else if (ee.getName().equals("ownedConnector")) {
                                // The connector stays in place. A ModelicaConnection stereotype is
                                // added at the root, and its base_Connector takes the connector's
                                // xmi:id through the local-name lookup of "id".
                                this.Root.addElement(new QName("EquationsAndAlgorithms:ModelicaConnection"))
                                        .addAttribute("xmi:id", this.makeRandomId(IdLength))
                                        .addAttribute("base_Connector", ee.attribute("id").getText());
                            }
                        }
                    }
                }
                else if (e.attribute("type").getText().equals("uml:Package"))
                    e.getParent().remove(e);
            }
        }
    }

    /**
     * Builds a string of length decimal digits, each from a new Random. Example: length 3 may give
     * "407"; length 0 gives an empty string.
     */
    private String makeRandomId(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i != length; ++ i)
            sb.append(new Random().nextInt(10));
        return sb.toString();
    }

    /**
     * Walks depth-first through the descendants of the element passed in, not the element itself.
     * A visibility attribute is dropped only when its value is exactly "private"; public and other
     * values stay.
     */
    private void removePrivateVisibility(Element root) {
        Iterator<Element> it = root.elementIterator();
        while (it.hasNext()) {
            Element e = it.next();
            if (e.attribute("visibility") != null) {
                Attribute a = e.attribute("visibility");
                if (a.getText().equals("private"))
                    a.getParent().remove(a);
            }
            this.removePrivateVisibility(e);
        }
    }

    /**
     * Depth-first search below the given element for a descendant whose id (matched by local name,
     * so xmi:id counts) equals the given id and whose name is ModelicaReal. It returns true at the
     * first hit; the starting element itself is not tested.
     */
    private boolean findDataType(Element root, String id) {
        Iterator<Element> it = root.elementIterator();
        while (it.hasNext()) {
            Element e = it.next();
            if (e.attribute("id") != null && e.attribute("name") != null) {
                if (e.attribute("id").getText().equals(id))
                    if (e.attribute("name").getText().equals("ModelicaReal"))
                        return true;
            }
            if (this.findDataType(e, id))
                return true;
        }
        return false;
    }

    /**
     * Depth-first search below the given element for an id equal to base; it returns true at the
     * first match. The "xmi:id" lookup is tried only for elements that have no attribute found
     * under "id"; the starting element itself is not tested.
     */
    private boolean findBase(Element element, String base) {
        Iterator<Element> it = element.elementIterator();
        while (it.hasNext()) {
            Element e = it.next();
            if (e.attribute("id") != null) {
                if (e.attribute("id").getText().equals(base)) {
                    return true;
                }
            }
            else if (e.attribute("xmi:id") != null){
                if (e.attribute("xmi:id").getText().equals(base)) {
                    return true;
                }
            }
            if (this.findBase(e, base)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the conversion once on fixed input and output paths and lets any exception end the
     * program.
     */
    public static void main(String[] args) throws Exception {
        new ReadAndModify().readAndModify("I://MSD_with_profile_2018032002.xml", "I://output_2018032002.xml");
    }
}
