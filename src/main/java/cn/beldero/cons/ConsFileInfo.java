/*
 * Holds a file path and a name together; the two getters return them unchanged.
 */
package cn.beldero.cons;

public class ConsFileInfo {
    String m_path;
    String m_name;

    public ConsFileInfo(String m_path, String m_name) {
        this.m_path = m_path;
        this.m_name = m_name;
    }

    public String getName() {
        return m_name;
    }

    public String getPath() {
        return m_path;
    }
}
