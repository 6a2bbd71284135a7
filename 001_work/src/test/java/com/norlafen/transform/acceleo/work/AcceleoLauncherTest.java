/*
 * Copies the mass-spring-damper model from the test resources into the working directory, runs
 * AcceleoLauncher on it with a temporary output folder, and compares three of the generated .mo
 * files with their exact expected text.
 */
package com.norlafen.transform.acceleo.work;

import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AcceleoLauncherTest {

	@Test
	void transformWritesOneModelicaFilePerClass(@TempDir Path dir) throws Exception {
		// a path like RunCodeGen's I://…, relative to the working directory (target/ in tests)
		Files.createDirectories(Path.of("I:"));
		// REPLACE_EXISTING lets a later run overwrite the copy left behind by an earlier one,
		// because this folder is not temporary.
		Files.copy(getClass().getResourceAsStream("/msd.modelica"), Path.of("I:/msd.modelica"), REPLACE_EXISTING);
		File result = new AcceleoLauncher("I://msd.modelica", dir.resolve("result").toString()).transform();

		assertEquals("model Mass\n  parameter Real m=1;\n  Real x;\n  Flange flange;\nequation\n  der(x) = v;\nend Mass;\n",
				Files.readString(result.toPath().resolve("Mass.mo")));
		// The nested Spring class appears inside Springs.mo, indented two more spaces than its
		// package.
		assertEquals("package Springs\n  model Spring\n    parameter Real k;\n  end Spring;\nend Springs;\n",
				Files.readString(result.toPath().resolve("Springs.mo")));
		assertEquals("model System\n  Mass mass;\n  Springs.Spring spring(k=10);\nequation\n"
				+ "  connect(spring.flange, mass.flange);\nend System;\n", Files.readString(result.toPath().resolve("System.mo")));
	}
}
