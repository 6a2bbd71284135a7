/*
 * Copies a small exported model into a temporary folder, runs Preprocess on it, and parses the
 * written file with dom4j. The first test checks that the output declares the SysML4Modelica
 * namespaces and applies the components profile on the Model element. It also checks that each
 * stereotype element points back at its base element by id. The second test checks that a bare
 * file name with no folder is accepted as the result path.
 */
package com.norlafen.transform.preprocess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PreprocessTest {

  @Test
  void preprocessingWritesPapyrusSysML4ModelicaModel(@TempDir Path dir) throws Exception {
    Path source = dir.resolve("export.xml");
    Files.copy(getClass().getResourceAsStream("/msd_export.xml"), source);
    File result = dir.resolve("model.uml").toFile();

    // preprocessing returns the File it wrote, which must equal the requested path.
    assertEquals(result, new Preprocess(source.toString(), result.toString()).preprocessing());

    Element root = new SAXReader().read(result).getRootElement();
    assertEquals("http://www.femto-st.fr/disc/SysML4Modelica/Classes",
        root.getNamespaceForPrefix("Classes").getURI());
    // At least one profileApplication must reference the components profile, found by the suffix
    // of its eAnnotations href.
    assertTrue(root.element("Model").elements("profileApplication").stream().anyMatch(application -> application
        .element("eAnnotations").element("references").attributeValue("href").endsWith("SysML4Modelica#//components")));
    Element model = root.element("ModelicaModel");
    assertEquals("Classes:ModelicaModel", model.getQualifiedName());
    // The ModelicaModel stereotype must name the same element, _mass, in both base_Classifier and
    // base_Class.
    assertEquals("_mass", model.attributeValue("base_Classifier"));
    assertEquals("_mass", model.attributeValue("base_Class"));
    assertEquals("Components:ModelicaPort", root.element("ModelicaPort").getQualifiedName());
    assertEquals("_mass_flange", root.element("FlowPort").attributeValue("base_Port"));
    assertEquals("_part", root.element("ModelicaPart").attributeValue("base_Property"));
    // This export must give exactly three Block stereotypes directly under the root.
    assertEquals(3, root.elements("Block").size());
    assertNotNull(root.element("ModelicaConnection"));
  }

  @Test
  void preprocessingWritesResultNamedWithoutFolder(@TempDir Path dir) throws Exception {
    Path source = dir.resolve("export.xml");
    Files.copy(getClass().getResourceAsStream("/msd_export.xml"), source);

    // Only the Classes namespace of the returned file is checked here, not the folder where the
    // file is placed.
    File result = new Preprocess(source.toString(), "model.uml").preprocessing();

    assertEquals("http://www.femto-st.fr/disc/SysML4Modelica/Classes",
        new SAXReader().read(result).getRootElement().getNamespaceForPrefix("Classes").getURI());
  }
}
