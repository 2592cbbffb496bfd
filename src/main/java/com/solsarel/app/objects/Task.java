/*
 * Holds a task's name, set once at construction, for TaskAdapter rows.
 */
package com.solsarel.app.objects;

public class Task {

    private String name;

    public Task(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
