/* QuickNavigation: the tile templates offered in the editor of the "template" property; the first line of each is its title comment. */
var QuickNavigationTemplates = [{0}];
