// Stand-in for the SysML4Modelica plug-in's Modelica metamodel, which no registry serves:
// a dynamic EMF package holding only what GenerateModelica prints.
package edu.ufc.femtost.disc.sysml4modelica.modelicametamodel.modelica;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;

public final class modelicaPackage {

	private static final EcoreFactory FACTORY = EcoreFactory.eINSTANCE;

	/**
	 * Creating this package does not register it in EPackage.Registry, unlike an EMF-generated
	 * package, whose init registers it under its namespace URI.
	 */
	public static final EPackage eINSTANCE = create();

	private modelicaPackage() {
	}

	private static EPackage create() {
		EPackage pack = FACTORY.createEPackage();
		pack.setName("modelica");
		pack.setNsPrefix("Modelica");
		pack.setNsURI("http://www.femto-st.fr/disc/Modelica.ecore");

		EClass equation = eClass(pack, "Equation", false, null, "body");
		EClass connect = eClass(pack, "Connect", false, null, "fromPart", "fromPort", "toPart", "toPort");
		EClass equationSection = eClass(pack, "EquationSection", false, null);
		contains(equationSection, "equations", equation, true);
		contains(equationSection, "connects", connect, true);

		EClass component = eClass(pack, "ModelicaComponent", true, null, "name", "type_specifier", "modification");
		eClass(pack, "ModelicaValueProperty", false, component, "variability", "flowFlag");
		eClass(pack, "ModelicaPart", false, component);
		eClass(pack, "ModelicaPort", false, component);

		EClass classDefinition = eClass(pack, "ModelicaClassDefinition", true, null, "name");
		contains(classDefinition, "modelicaComponents", component, true);
		contains(classDefinition, "equationSection", equationSection, false);
		eClass(pack, "Model", false, classDefinition);
		eClass(pack, "Block", false, classDefinition);
		eClass(pack, "Connector", false, classDefinition);
		contains(eClass(pack, "Package", false, classDefinition), "modelicaClasses", classDefinition, true);

		contains(eClass(pack, "ModelicaModel", false, null, "name"), "modelicaClasses", classDefinition, true);
		return pack;
	}

	private static EClass eClass(EPackage pack, String name, boolean isAbstract, EClass superType,
			String... stringFeatures) {
		EClass eClass = FACTORY.createEClass();
		eClass.setName(name);
		eClass.setAbstract(isAbstract);
		if (superType != null)
			eClass.getESuperTypes().add(superType);
		for (String feature : stringFeatures) {
			EAttribute attribute = FACTORY.createEAttribute();
			attribute.setName(feature);
			attribute.setEType(EcorePackage.Literals.ESTRING);
			eClass.getEStructuralFeatures().add(attribute);
		}
		pack.getEClassifiers().add(eClass);
		return eClass;
	}

	private static void contains(EClass owner, String name, EClass type, boolean many) {
		EReference reference = FACTORY.createEReference();
		reference.setName(name);
		reference.setEType(type);
		reference.setContainment(true);
		reference.setUpperBound(many ? EReference.UNBOUNDED_MULTIPLICITY : 1);
		owner.getEStructuralFeatures().add(reference);
	}
}
