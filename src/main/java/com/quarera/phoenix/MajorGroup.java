/*
 * Holds only a name, fixed at construction; the fixed serialVersionUID keeps serialized instances
 * readable while the class's shape is unchanged.
 */
package com.quarera.phoenix;

import java.io.Serializable;

/**
 * A major group of the program: a named set of groups that Group.getMajorGroup refers to by its
 * 1-based position in Program.getMajorGroupList.
 */
public class MajorGroup implements Serializable {
	private static final long serialVersionUID = 7104826335519047723L;

	private final String mName;

	public MajorGroup(String name) {
		mName = name;
	}

	public String getName() {
		return mName;
	}
}
