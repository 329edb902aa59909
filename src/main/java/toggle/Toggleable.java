package toggle;

import java.util.List;

/** Implemented by views whose enabled state can be toggled. */
public interface Toggleable {
    /** Disable the view. */
    void disable();

    /** Enable the view. */
    void enable();

    /**
     * Sets the toggleable sources that can trigger the toggleable's toggle state.
     *
     * @param toggleSources The new toggle sources.
     */
    void setSources(List toggleSources);
}
