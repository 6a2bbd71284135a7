/*
 * Runs ReadAndModify once for the whole class on the small export and parses its output into one
 * Document that every test only reads. The helper all walks an element and its descendants
 * depth-first. byId returns the first element in that order whose id attribute matches, or null,
 * and the tests use a null result to prove that an element was removed.
 */
package com.norlafen.transform.preprocess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.QName;
import org.dom4j.io.SAXReader;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules of ReadAndModify, each checked on the model it writes from the small export. */
class ReadAndModifyTest {
    /**
     * This is the href that the type child of a Real attribute must carry after retyping.
     */
    private static final String MODELICA_REAL =
            "pathmap://SysML4Modelica_LIBRARIES/modelica.primitivetype.uml#_BwlE8O2IEeOP6pHABlJMzA";

    @TempDir
    static Path dir;
    private static Document result;

    @BeforeAll
    static void transform() throws Exception {
        Path source = dir.resolve("export.xml");
        Files.copy(ReadAndModifyTest.class.getResourceAsStream("/msd_export.xml"), source);
        result = new SAXReader().read(
                new ReadAndModify().readAndModify(source.toString(), dir.resolve("model.uml").toString()));
    }

    /**
     * Gives the element itself, then each child's subtree in turn by recursion, so the result is
     * in document order; only elements are visited.
     */
    private static Stream<Element> all(Element element) {
        return Stream.concat(Stream.of(element), element.elements().stream().flatMap(ReadAndModifyTest::all));
    }

    /**
     * Searches the whole tree again on every call.
     */
    private static Element byId(String id) {
        return all(result.getRootElement()).filter(e -> id.equals(e.attributeValue("id"))).findFirst().orElse(null);
    }

    @Test
    void splitsEquationBodyIntoOneOwnedRuleAndEquationPerLine() {
        // The original equation rule must be gone, replaced by one ownedRule on _mass for each
        // line of its body, kept in source order.
        assertNull(byId("_rule"));
        List<Element> rules = byId("_mass").elements("ownedRule");
        assertEquals(List.of("der(x) = v", "m*der(v) = flange.f"), rules.stream()
                .map(rule -> rule.element("specification").attributeValue("value")).collect(Collectors.toList()));
        List<String> equationBases = result.getRootElement().elements("ModelicaEquation").stream()
                .map(equation -> equation.attributeValue("base_Constraint")).collect(Collectors.toList());
        // Each new rule must constrain _mass and have its own ModelicaEquation whose
        // base_Constraint is the rule's id.
        for (Element rule : rules) {
            assertEquals("_mass", rule.element("constrainedElement").attributeValue("idref"));
            assertTrue(equationBases.contains(rule.attributeValue("id")));
        }
    }

    @Test
    void retypesModelicaRealAttributesOnly() {
        // For each listed attribute, the plain type attribute is gone and a type child holds the
        // Modelica Real href instead.
        for (String id : List.of("_s", "_f", "_m", "_x", "_r")) {
            assertEquals(MODELICA_REAL, byId(id).element("type").attributeValue("href"), id);
            // QName.get with no namespace matches only an unprefixed type attribute, not a
            // namespaced one such as xmi:type.
            assertNull(byId(id).attributeValue(QName.get("type")), id);
        }
        // Attributes typed by model classes keep their type attribute: the port stays typed by
        // _flange and the part stays typed by _mass.
        assertEquals("_flange", byId("_mass_flange").attributeValue(QName.get("type")));
        assertEquals("_mass", byId("_part").attributeValue(QName.get("type")));
    }

    @Test
    void keepsNamesAndGivesEachElementItsOwnId() {
        // A name with a non-ASCII letter must come through unchanged.
        assertEquals("Données", byId("eee_1045467100313_135436_1").attributeValue("name"));
        assertEquals("Empty", byId("_empty").attributeValue("name"));
        List<String> ids = all(result.getRootElement()).map(e -> e.attributeValue("id"))
                .filter(id -> id != null).collect(Collectors.toList());
        // Any duplicated id makes the distinct count smaller than the full count; the message
        // lists every id so the duplicate can be found.
        assertEquals(ids.size(), ids.stream().distinct().count(), ids.toString());
    }

    @Test
    void removesPrivateVisibilityOnly() {
        // No element may keep visibility private anywhere in the tree, while _f must still read
        // public.
        assertTrue(all(result.getRootElement()).noneMatch(e -> "private".equals(e.attributeValue("visibility"))));
        assertEquals("public", byId("_f").attributeValue("visibility"));
    }

    @Test
    void mergesModelicaValuePropertyIntoItsValueProperty() {
        Element valueProperty = byId("_st_value");
        // The ValueProperty stereotype takes the Components ModelicaValueProperty name and absorbs
        // the separate ModelicaValueProperty stereotype's values, here variability parameter and
        // modification =1; the absorbed stereotype itself is removed.
        assertEquals("Components:ModelicaValueProperty", valueProperty.getQualifiedName());
        assertEquals("parameter", valueProperty.attributeValue("variability"));
        assertEquals("=1", valueProperty.elementText("modification"));
        assertNull(byId("_st_modelica_value"));
        // flowFlag is merged the same way, into _st_flow_value, and the _st_flow stereotype
        // disappears.
        assertEquals("flow", byId("_st_flow_value").attributeValue("flowFlag"));
        assertNull(byId("_st_flow"));
    }

    @Test
    void dropsMagicDrawElementsAndStereotypesWithoutBase() {
        // Stereotypes without a base and the other listed tool-specific elements must all be
        // absent, so byId returns null for each.
        for (String id : List.of("_st_dangling", "_st_type", "_st_block", "_comment", "_general", "_types", "_profile"))
            assertNull(byId(id), id);
        List<String> rootNames = result.getRootElement().elements().stream()
                .map(Node::getName).collect(Collectors.toList());
        // No Documentation or Extension element may remain directly under the root.
        assertTrue(!rootNames.contains("Documentation") && !rootNames.contains("Extension"), rootNames.toString());
        Element classPackage = byId("_st_package");
        // The package stereotype itself is kept, but without its encapsulated and partial
        // attributes.
        assertNull(classPackage.attribute("encapsulated"));
        assertNull(classPackage.attribute("partial"));
    }
}
