// Stand-in for the SysML4Modelica plug-in's Acceleo generator, which no registry serves:
// it loads a .modelica model through EMF and writes one Modelica .mo file for each class definition.
package edu.ufc.femtost.disc.sysml4modelica.codegen.main;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.emf.common.util.Monitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;

public class GenerateModelica {

	private static final String INDENT = "  ";

	private final URI modelURI;
	private final File targetFolder;

	/**
	 * The arguments list is ignored in this stub, unlike an Acceleo-generated launcher, which
	 * passes these arguments on to its main template.
	 */
	public GenerateModelica(URI modelURI, File targetFolder, List<? extends Object> arguments) {
		this.modelURI = modelURI;
		this.targetFolder = targetFolder;
	}

	public void doGenerate(Monitor monitor) throws IOException {
		ResourceSet resourceSet = new ResourceSetImpl();
		resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put("modelica", new XMIResourceFactoryImpl());
		// a relative URI is read from the file it names in the working directory, as java.io.File reads it
		URI uri = modelURI.isRelative() ? URI.createFileURI(new File(modelURI.toFileString()).getAbsolutePath()) : modelURI;
		for (EObject model : resourceSet.getResource(uri, true).getContents()) {
			for (EObject classDefinition : list(model, "modelicaClasses")) {
				StringBuilder text = new StringBuilder();
				write(classDefinition, "", text);
				Files.writeString(new File(targetFolder, value(classDefinition, "name", "") + ".mo").toPath(), text);
			}
		}
	}

	private static void write(EObject classDefinition, String indent, StringBuilder text) {
		String name = value(classDefinition, "name", "");
		text.append(indent).append(classDefinition.eClass().getName().toLowerCase()).append(' ').append(name).append('\n');
		for (EObject component : list(classDefinition, "modelicaComponents"))
			text.append(indent).append(INDENT).append(value(component, "variability", " "))
					.append(value(component, "flowFlag", " ")).append(value(component, "type_specifier", " "))
					.append(value(component, "name", "")).append(value(component, "modification", "")).append(";\n");
		for (EObject nested : list(classDefinition, "modelicaClasses"))
			write(nested, indent + INDENT, text);
		EObject section = (EObject) classDefinition.eGet(classDefinition.eClass().getEStructuralFeature("equationSection"));
		if (section != null) {
			text.append(indent).append("equation\n");
			for (EObject equation : list(section, "equations"))
				text.append(indent).append(INDENT).append(value(equation, "body", "")).append(";\n");
			for (EObject connect : list(section, "connects"))
				text.append(indent).append(INDENT).append("connect(").append(value(connect, "fromPart", "."))
						.append(value(connect, "fromPort", ", ")).append(value(connect, "toPart", "."))
						.append(value(connect, "toPort", "")).append(");\n");
		}
		text.append(indent).append("end ").append(name).append(";\n");
	}

	/** The feature's value followed by suffix, or "" where the object has no such value. */
	private static String value(EObject object, String featureName, String suffix) {
		EStructuralFeature feature = object.eClass().getEStructuralFeature(featureName);
		Object value = feature == null ? null : object.eGet(feature);
		return value == null ? "" : value + suffix;
	}

	@SuppressWarnings("unchecked")
	private static List<EObject> list(EObject object, String featureName) {
		EStructuralFeature feature = object.eClass().getEStructuralFeature(featureName);
		return feature == null ? List.of() : (List<EObject>) object.eGet(feature);
	}
}
