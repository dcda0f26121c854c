// Stand-in for MaterialShowcaseView IShowcaseListener (old build: a = onShowcaseDisplayed, b = onShowcaseDismissed).
package uk.co.deanwild.materialshowcaseview;

public interface IShowcaseListener {
    /** onShowcaseDisplayed. */
    void a(MaterialShowcaseView view);

    /** onShowcaseDismissed. */
    void b(MaterialShowcaseView view);
}
