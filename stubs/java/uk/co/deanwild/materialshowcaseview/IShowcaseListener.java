// Stand-in for MaterialShowcaseView IShowcaseListener: told when a showcase is shown and when it is dismissed.
package uk.co.deanwild.materialshowcaseview;

public interface IShowcaseListener {
    void onShowcaseDisplayed(MaterialShowcaseView view);

    void onShowcaseDismissed(MaterialShowcaseView view);
}
