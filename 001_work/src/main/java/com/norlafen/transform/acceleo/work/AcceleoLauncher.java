package com.norlafen.transform.acceleo.work;

import edu.ufc.femtost.disc.sysml4modelica.codegen.main.GenerateModelica;
import edu.ufc.femtost.disc.sysml4modelica.modelicametamodel.modelica.modelicaPackage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.eclipse.emf.common.util.BasicMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.xmi.impl.EcoreResourceFactoryImpl;

/**
 * This class illustrates how to perform a direct launch a code generation within your code instead of using the plug-in
 * generation framework.
 * 
 */
public class AcceleoLauncher {

	private String modelPath;
	private String targetFolderPath;
	
	/**
	 * Both paths are stored unchecked and are only read when transform runs.
	 */
	public AcceleoLauncher(String modelPath, String targetFolderPath) {
		this.modelPath = modelPath;
		this.targetFolderPath = targetFolderPath;
	}

	/**
	 * We'll launch the Acceleo generation here.
	 * 
	 * @throws IOException 
	 */
	public File transform() throws IOException {
		// 将EMF 元模型注册到 该JAVA 程序
		EPackage.Registry.INSTANCE.put(modelicaPackage.eINSTANCE.getNsURI(), modelicaPackage.eINSTANCE);
		
		// This registry is global, so the .ecore factory applies to every later load in this JVM.
		Resource.Factory.Registry.INSTANCE.getExtensionToFactoryMap()
				.put("ecore", new EcoreResourceFactoryImpl());
		
		// 根据模型文件的路径，创建该模型文件的URI
		URI modelURI = URI.createFileURI(URI.decode(modelPath));

		// 代码生成结果存放的target_folder
		File targetFolder = new File(targetFolderPath);
		// mkdir creates only the last folder, so the parent of targetFolderPath must already
		// exist.
		if (!targetFolder.exists())
			targetFolder.mkdir();

		// 跟 参数 更加的路径进行初始化 代码生成器
		final GenerateModelica generator = new GenerateModelica(modelURI, targetFolder, new ArrayList<>());
		// 代码生成操作..
		generator.doGenerate(new BasicMonitor());
		// Returns the folder the generator wrote into, not a generated file.
		return targetFolder;
	}
}
